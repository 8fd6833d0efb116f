/*
 * Tests the once-a-second Wi-Fi monitor and the signal meter, with ShadowWifiManager as the radio.
 * connect installs a new WifiInfo, and idle advances the Compose clock and the main looper by the
 * same amount so the next reading is taken. The screens are checked for the quality word, dBm,
 * band and channel, and for the best and worst values the meter keeps until Reset. One test walks
 * a blank-plan survey to confirm that scan results are saved and listed strongest first. The last
 * test pins the rule functions quality, pct, channel, band, security and widthMhz.
 */
package net.cydaria.sentinel

import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowWifiInfo

/** The Wi-Fi monitor and the signal meter (issue 4); ShadowWifiManager is the radio. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class MeterTest {
    @get:Rule val rule = appRule()

    /**
     * A getter, so each use fetches the shadow of the current WifiManager.
     */
    private val wifi get() = shadowOf(ctx.getSystemService(WifiManager::class.java))

    /**
     * Each call installs a fresh WifiInfo with the same BSSID, 5180 MHz and 433 Mbps; only RSSI
     * and SSID vary.
     */
    private fun connect(rssi: Int, ssid: String = "Home") = wifi.setConnectionInfo(ShadowWifiInfo.newInstance().also {
        shadowOf(it).setSSID(ssid); shadowOf(it).setBSSID("AA:BB:CC:DD:EE:01"); shadowOf(it).setNetworkId(1)
        shadowOf(it).setRssi(rssi); shadowOf(it).setFrequency(5180); shadowOf(it).setLinkSpeed(433)
    })

    /** Lets the monitor's once-a-second reading run. */
    private fun idle(ms: Long = 1_000) {
        // Moving both clocks by the same amount keeps the monitor's timer and Compose frames in
        // step.
        rule.mainClock.advanceTimeBy(ms)
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
        rule.waitForIdle()
    }

    private fun click(text: String) { rule.onNodeWithText(text).performScrollTo().performClick(); rule.waitForIdle() }

    private fun shows(vararg texts: String) = texts.forEach { rule.onNodeWithText(it).assertExists() }

    @Test fun rssiChangesShowTheirWordAndDbmAndBestAndWorstFollowUntilReset() {
        // With tech on, the meter adds the link speed and BSSID line checked below.
        ctx.getSharedPreferences("sentinel2", Context.MODE_PRIVATE).edit().putBoolean("tech", true).commit()
        connect(-50)
        launchApp().use {
            idle()
            rule.onNodeWithText("Wi-Fi: Home  -  -50 dBm, Strong").assertExists()
            click("Signal meter")
            // 5180 MHz shows as 5 GHz, channel 36.
            shows("Strong", "-50 dBm", "Home  -  5 GHz, channel 36", "Link speed 433 Mbps  -  BSSID AA:BB:CC:DD:EE:01")
            connect(-80); idle()
            // Best stays at -50 and worst drops to -80.
            shows("Weak", "-80 dBm", "-50", "-80")
            connect(-66); idle()
            // -66 lies between them, so neither best nor worst changes.
            shows("Okay", "-66 dBm", "-50", "-80")
            click("Reset")
            // Reset clears best and worst to "--".
            rule.onAllNodesWithText("--").assertCountEquals(2)
            connect(-70); idle()
            // The first reading after Reset sets both best and worst to -70.
            rule.onAllNodesWithText("-70").assertCountEquals(2)
            click("Back")
            rule.onNodeWithText("Speed check").assertExists()
        }
    }

    @Test fun noConnectionShowsNoSignal() {
        launchApp().use {
            idle()
            rule.onNodeWithText("Not connected to Wi-Fi").assertExists()
            click("Signal meter")
            shows("No signal", "Connect to the Wi-Fi network you want to measure")
            // With no connection, three values read "--".
            rule.onAllNodesWithText("--").assertCountEquals(3)
            // A hidden network is still a connection, shown without a name.
            connect(-60, ""); idle()
            shows("Strong", "Connected network")
        }
    }

    @Test fun aScanBroadcastReachesTheResultsListStrongestFirst() {
        ctx.getSharedPreferences("sentinel2", Context.MODE_PRIVATE).edit().putBoolean("tech", true).commit()
        connect(-55)
        // Results are given out of order; Shop has empty capabilities so it shows as Open.
        wifi.setScanResults(listOf(
            ShadowScanResult.newInstance("Cafe", "AA:BB:CC:00:00:03", "[WPA2-PSK-CCMP]", -80, 2437),
            ShadowScanResult.newInstance("Home", "AA:BB:CC:00:00:01", "[RSN-SAE]", -45, 5180),
            ShadowScanResult.newInstance("Shop", "AA:BB:CC:00:00:02", "", -62, 2412)))
        launchApp().use {
            idle()
            click("Map my Wi-Fi")
            click("Use a blank screen")
            ctx.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).setPackage(ctx.packageName))
            idle()
            // Two taps on the plan, between the compass row and the coverage line.
            repeat(2) { i ->
                val top = rule.onNodeWithText(if (Prefs.compass) "Hide" else "Show compass").fetchSemanticsNode().boundsInRoot.bottom
                val bottom = rule.onNodeWithText("Tap twice to start the map").fetchSemanticsNode().boundsInRoot.top
                // The second tap is shifted 30 px right and down so the two taps land on different
                // points.
                rule.onRoot().performTouchInput { click(Offset(width / 2f + 30f * i, (top + bottom) / 2 + 30f * i)) }
                idle(600)
            }
            rule.onNodeWithText("Finish and save").performClick()
            rule.waitForIdle()
            val tops = listOf("Home", "Shop", "Cafe").map {
                rule.onNodeWithText(it).performScrollTo().fetchSemanticsNode().boundsInRoot.top
            }
            // Top edges must already be ascending: Home at -45 above Shop at -62 above Cafe at
            // -80.
            assertEquals(tops.sorted(), tops)
            // SAE shows as WPA3, empty capabilities as Open, and PSK as WPA2.
            shows("AA:BB:CC:00:00:01  WPA3", "AA:BB:CC:00:00:02  Open", "AA:BB:CC:00:00:03  WPA2")
            // The stored scan is ordered by level as well.
            assertEquals(listOf(-45, -62, -80), Store.surveys(ctx).single().scans.last().nets.map { it.level })
        }
    }

    @Test fun signalRulesAndChannelNumbers() {
        // Boundaries: -60 is the weakest Strong, -72 the weakest Okay, -73 is Weak and -120 counts
        // as no signal.
        assertEquals(listOf(Q.STRONG, Q.STRONG, Q.OKAY, Q.OKAY, Q.WEAK, Q.NONE),
            listOf(-30, -60, -61, -72, -73, -120).map(::quality))
        // -100 maps to 0 and -30 to 1, with the midpoint -65 at 0.5.
        assertEquals(listOf(0f, 0.5f, 1f), listOf(-100, -65, -30).map(::pct))
        // 2484 MHz is channel 14, and 5955 and 7115 MHz are 6 GHz channels 1 and 233.
        assertEquals(listOf(1, 6, 13, 14, 36, 165, 1, 233), listOf(2412, 2437, 2472, 2484, 5180, 5825, 5955, 7115).map(::channel))
        // 2484 MHz still counts as 2.4 GHz and 5895 MHz as 5 GHz; 5955 MHz is the first value
        // tested as 6.
        assertEquals(listOf("2.4", "5", "5", "6"), listOf(2484, 5180, 5895, 5955).map(::band))
        assertEquals(listOf("WPA3", "Enterprise", "WPA2", "WPA", "WEP", "Enhanced Open", "Enhanced Open", "Open"),
            listOf("[RSN-SAE+PSK]", "[WPA2-EAP-CCMP]", "[WPA2-PSK-CCMP]", "[WPA-PSK-TKIP]", "[WEP]", "[OWE]", "[RSN-OWE-CCMP][ESS]", "").map(::security))
        // widthMhz maps code 2 to 80 MHz and code 9 to 20 MHz.
        assertTrue(widthMhz(2) == 80 && widthMhz(9) == 20)
    }
}
