/*
 * Exercises drive mode end to end under Robolectric. Before each test, radios grants location
 * permission and sets a registered LTE cell at -98 dBm and two Wi-Fi scan results. fix pushes GPS
 * locations through ShadowLocationManager. startDrive opens the screen, starts a drive and fires
 * the scan-results broadcast so Wi-Fi readings exist before the first fix, and idle advances the
 * main looper so the app's handlers run. The tests check the live route colours on the osmdroid
 * map, the saved Drive in Store, the GeoJSON export handed to the chooser, that fewer than two
 * points save nothing, and the cell key builder.
 */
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
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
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
    @get:Rule val rule = appRule()
    /**
     * Set by startDrive; routeColors and the marker test reach the activity's views through it, so
     * a drive must be started first.
     */
    private lateinit var app: ActivityScenario<MainActivity>

    @Before fun radios() {
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // MCC 310, MNC 026, TAC 1234 and CI 56789 at -98 dBm RSRP; the tower key awaited later,
        // c:lte:310-26-1234-56789, is built from these values with MNC written as 26.
        val id = CellIdentityLteBuilder.newBuilder().setMcc("310").setMnc("026").setTac(1234).setCi(56789).build()
        val sig = CellSignalStrengthLteBuilder.newBuilder().setRsrp(-98).build()
        shadowOf(ctx.getSystemService(TelephonyManager::class.java)).setAllCellInfo(listOf(
            CellInfoLteBuilder.newBuilder().setRegistered(true).setCellIdentity(id).setCellSignalStrength(sig).build()))
        // The stronger network, -52 dBm, is the Wi-Fi value each point records, and the two
        // networks give the saved count of 2.
        shadowOf(ctx.getSystemService(WifiManager::class.java)).setScanResults(listOf(
            ShadowScanResult.newInstance("Cafe", "F0:9F:C2:11:22:33", "[WPA2-PSK-CCMP]", -52, 2437),
            ShadowScanResult.newInstance("Shop", "AA:BB:CC:DD:EE:02", "[WPA2-PSK-CCMP]", -71, 5180)))
    }

    private fun startDrive() {
        app = launchApp()
        rule.onNodeWithText("Drive mode").performScrollTo().performClick()
        rule.onNodeWithText("Start drive").performClick()
        rule.waitForIdle()
        // The scan results reach the app before any fix, so the first point already has a Wi-Fi
        // reading.
        ctx.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).setPackage(ctx.packageName))
        idle(1)
    }

    private fun idle(s: Long) {
        // Runs main-looper tasks due within the next s seconds, then lets Compose settle.
        ShadowLooper.idleMainLooper(s, TimeUnit.SECONDS)
        rule.waitForIdle()
    }

    private fun fix(lat: Double, lon: Double) {
        shadowOf(ctx.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            // A 5 m accuracy and current times on both the wall clock and elapsedRealtimeNanos
            // give the fix fresh timestamps.
            latitude = lat; longitude = lon; accuracy = 5f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // Two seconds of looper time let the app take in the fix.
        idle(2)
    }

    /** Two fixes about 0.7 mi apart along a meridian, then Stop and save. */
    private fun driveTwoFixes(whileRunning: () -> Unit = {}) {
        startDrive()
        fix(29.4200, -98.4900)
        // 0.01° of latitude is about 1.11 km, which the screen shows as 0.7 mi.
        fix(29.4300, -98.4900)
        // whileRunning runs before Stop, while the live map still holds the route.
        whileRunning()
        rule.onNodeWithText("Stop and save drive").performClick()
        rule.waitForIdle()
    }

    private fun routeColors(): List<Int> {
        var c = emptyList<Int>()
        // Finds the MapView anywhere under the decor view and returns the outline colour of each
        // route Polyline.
        app.onActivity { a -> c = mapOf(a.window.decorView)!!.overlays.filterIsInstance<Polyline>().map { it.outlinePaint.color } }
        return c
    }

    @Test fun driveRecordsPointsAndSaves() {
        driveTwoFixes {
            rule.onNodeWithText("0.7 mi").assertExists()
            // Cell -98 dBm is okay (yellow); the Wi-Fi chip recolours by the -52 dBm Wi-Fi best (strong, green).
            assertEquals(listOf(0xFFF2C94C.toInt()), routeColors())
            rule.onNodeWithText("Wi-Fi").performClick()
            rule.waitForIdle()
            assertEquals(listOf(0xFF3DD6B0.toInt()), routeColors())
        }
        // The summary reports the distance and the number of Wi-Fi networks seen.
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
        // The export goes out as a chooser wrapping a send intent; its stream URI is read back
        // through the content resolver.
        val chooser = shadowOf(ctx as Application).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        val geo = JSONObject(ctx.contentResolver.openInputStream(uri)!!.reader().readText())
        val f = geo.getJSONArray("features")
        assertEquals(2, f.length())
        val first = f.getJSONObject(0)
        // GeoJSON coordinates are longitude first, then latitude.
        assertEquals(-98.49, first.getJSONObject("geometry").getJSONArray("coordinates").getDouble(0), 1e-9)
        assertEquals(29.42, first.getJSONObject("geometry").getJSONArray("coordinates").getDouble(1), 1e-9)
        assertEquals(-98, first.getJSONObject("properties").getInt("cell_dbm"))
    }

    @Test fun fewerThanTwoPointsSavesNothing() {
        startDrive()
        fix(29.4200, -98.4900)
        rule.onNodeWithText("Stop and save drive").performClick()
        rule.waitForIdle()
        // One fix is fewer than the two points a drive needs, so Stop saves nothing and the screen
        // returns to its start state.
        assertTrue(Store.drives(ctx).isEmpty())
        rule.onNodeWithText("Start drive").assertExists()
        rule.onNodeWithText("Export").assertDoesNotExist()
    }

    @Test fun signedInWithLookupsALocatedTowerIsMarked() {
        startDrive()
        // register returns null on success, so the drive continues signed in.
        assertNull(runBlocking { Cloud.register(ctx, "Dana", "Drive", "dana.drive@example.com", "5550100", "long-password-9") })
        fix(29.4200, -98.4900)
        // The Compose clock is moved on seven seconds before polling Outside.found for the tower's
        // key.
        rule.mainClock.advanceTimeBy(7_000)
        rule.waitUntil(10_000) { Outside.found.containsKey("c:lte:310-26-1234-56789") }
        rule.onNodeWithText("Tower location from cell towers (within about 1.5 km)").assertExists()
        var titles = emptyList<String>()
        app.onActivity { a -> titles = mapOf(a.window.decorView)!!.overlays.filterIsInstance<Marker>().map { it.title } }
        // Two markers: the located tower, titled by its CI, and the Cafe network, titled with its
        // maker name.
        assertEquals(setOf("Cell tower 56789", "Cafe - Ubiquiti"), titles.toSet())
    }

    @Test fun cellKeyRejectsUnusableIds() {
        // The valid case shows the key layout: c:, radio, MCC, MNC without its leading zero, TAC,
        // CI. The two large values and an empty MCC each give null.
        assertEquals("c:lte:310-26-1234-56789", cellKey("lte", "310", "026", 1234, 56789))
        assertNull(cellKey("lte", "310", "026", 0x1000000, 56789))
        assertNull(cellKey("lte", "310", "026", 1234, 0x7FFFFFFF))
        assertNull(cellKey("gsm", "", "026", 1234, 56789))
    }

    /**
     * A depth-first search returning the first MapView in the view tree, or null.
     */
    private fun mapOf(v: View): MapView? =
        v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { mapOf(g.getChildAt(it)) } }
}
