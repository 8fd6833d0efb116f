package net.cydaria.sentinel

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.SystemClock
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.CellSignalStrengthLteBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowScanResult

/** Drive mode (issue 9): fixes, cell info and scans come from Robolectric's shadows. */
@RunWith(RobolectricTestRunner::class)
class DriveTest {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var app: ActivityScenario<MainActivity>

    @Before fun radios() {
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val id = CellIdentityLteBuilder.newBuilder().setMcc("310").setMnc("026").setTac(1234).setCi(56789).build()
        val sig = CellSignalStrengthLteBuilder.newBuilder().setRsrp(-98).build()
        shadowOf(ctx.getSystemService(TelephonyManager::class.java)).setAllCellInfo(listOf(
            CellInfoLteBuilder.newBuilder().setRegistered(true).setCellIdentity(id).setCellSignalStrength(sig).build()))
        shadowOf(ctx.getSystemService(WifiManager::class.java)).setScanResults(listOf(
            ShadowScanResult.newInstance("Cafe", "AA:BB:CC:DD:EE:01", "[WPA2-PSK-CCMP]", -52, 2437),
            ShadowScanResult.newInstance("Shop", "AA:BB:CC:DD:EE:02", "[WPA2-PSK-CCMP]", -71, 5180)))
    }

    private fun startDrive() {
        app = launchApp()
        rule.onNodeWithText("Drive mode").performScrollTo().performClick()
        rule.onNodeWithText("Start drive").performClick()
        rule.waitForIdle()
        ctx.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).setPackage(ctx.packageName))
        idle(1)
    }

    private fun idle(s: Long) {
        ShadowLooper.idleMainLooper(s, TimeUnit.SECONDS)
        rule.waitForIdle()
    }

    private fun fix(lat: Double, lon: Double) {
        shadowOf(ctx.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = 5f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        idle(2)
    }

    /** Two fixes about 0.7 mi apart along a meridian, then Stop and save. */
    private fun driveTwoFixes() {
        startDrive()
        fix(29.4200, -98.4900)
        fix(29.4300, -98.4900)
        rule.onNodeWithText("0.7 mi").assertExists()
        rule.onNodeWithText("Stop and save drive").performClick()
        rule.waitForIdle()
    }

    @Test fun driveRecordsPointsAndSaves() {
        driveTwoFixes()
        rule.onNodeWithText("Saved: 0.7 mi, 2 Wi-Fi networks").assertExists()
        val d = Store.drives(ctx).single()
        assertEquals(2, d.pts.size)
        d.pts.forEach {
            assertTrue(it.t > 0)
            assertEquals(-98, it.cell)
            assertEquals(-52, it.wifi)
        }
        assertEquals(2, d.networks)
    }

    @Test fun exportHoldsThePoints() {
        driveTwoFixes()
        rule.onNodeWithText("Export").performClick()
        rule.waitForIdle()
        val chooser = shadowOf(ctx as Application).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        val geo = JSONObject(ctx.contentResolver.openInputStream(uri)!!.reader().readText())
        val f = geo.getJSONArray("features")
        assertEquals(2, f.length())
        val first = f.getJSONObject(0)
        assertEquals(-98.49, first.getJSONObject("geometry").getJSONArray("coordinates").getDouble(0), 1e-9)
        assertEquals(29.42, first.getJSONObject("geometry").getJSONArray("coordinates").getDouble(1), 1e-9)
        assertEquals(-98, first.getJSONObject("properties").getInt("cell_dbm"))
    }

    @Test fun fewerThanTwoPointsSavesNothing() {
        stubs.Stubs.route("a.tile.openstreetmap.org", "b.tile.openstreetmap.org", "c.tile.openstreetmap.org", "tile.openstreetmap.org") { println("TILE " + it.path); okhttp3.mockwebserver.MockResponse().setResponseCode(404) }
        val t0 = System.currentTimeMillis()
        idle(41)
        println("CLOCK " + (System.currentTimeMillis() - t0))
        startDrive()
        idle(5)
        fix(29.4200, -98.4900)
        rule.onNodeWithText("Stop and save drive").performClick()
        rule.waitForIdle()
        assertTrue(Store.drives(ctx).isEmpty())
        rule.onNodeWithText("Start drive").assertExists()
        rule.onNodeWithText("Export").assertDoesNotExist()
    }

    @Test fun signedInWithLookupsALocatedTowerIsMarked() {
        startDrive()
        // TODO sign in through the cloud stand-in
        fix(29.4200, -98.4900)
        rule.mainClock.advanceTimeBy(7_000)
        rule.waitUntil(10_000) { Outside.found.containsKey("c:lte:310-26-1234-56789") }
        rule.waitForIdle()
        var titles = emptyList<String>()
        app.onActivity { a -> titles = mapOf(a.window.decorView)!!.overlays.filterIsInstance<Marker>().map { it.title } }
        assertEquals(listOf("Cell tower 56789"), titles)
    }

    private fun mapOf(v: View): MapView? =
        v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { mapOf(g.getChildAt(it)) } }
}
