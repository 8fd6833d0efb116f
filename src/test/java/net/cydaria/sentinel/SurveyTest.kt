/*
 * Drives the new-survey and walk-survey screens under Robolectric, feeding Wi-Fi, scan results,
 * location fixes, the rotation sensor and activity results through its shadows. Each test then
 * checks both the screen and what Store saved. The Wi-Fi connection is set before any launch, and
 * open() launches the app and taps a first-screen button. idle() moves Compose's clock and the
 * main looper forward together, so timed work runs. saved() polls until the autosave reaches a
 * given state, and geo surveys place fixes in metres from a fixed corner, so plan positions are
 * exact fractions of the outline.
 */
package net.cydaria.sentinel

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowWifiInfo

/** New survey and the walk survey (issue 5): Wi-Fi, fixes and sensors come from Robolectric's shadows. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class SurveyTest {
    @get:Rule val rule = appRule()
    private lateinit var app: ActivityScenario<MainActivity>

    @Before fun connected() {
        // Every walk here reads this connection, so saved samples carry rssi -55 and the survey's
        // ssid is Home.
        shadowOf(ctx.getSystemService(WifiManager::class.java)).setConnectionInfo(ShadowWifiInfo.newInstance().also {
            shadowOf(it).setSSID("Home"); shadowOf(it).setNetworkId(1); shadowOf(it).setRssi(-55); shadowOf(it).setFrequency(5180)
        })
    }

    private fun idle(ms: Long) {
        // The compose clock and Robolectric's looper are separate; advancing only one would leave
        // either frame-driven work or Handler-posted work behind.
        rule.mainClock.advanceTimeBy(ms)
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
        rule.waitForIdle()
    }

    private fun open(then: String) {
        app = launchApp()
        idle(1_000)
        rule.onNodeWithText(then).performClick()
        rule.waitForIdle()
    }

    private fun blankSurvey() {
        open("Map my Wi-Fi")
        rule.onNodeWithText("Use a blank screen").performClick()
        idle(100)
    }

    /** Taps the plan at (dx, dy) px from its centre, the middle of the space between the compass row and the coverage row. */
    private fun tapPlan(dx: Float = 0f, dy: Float = 0f) {
        // The upper bound is the bottom of the compass row's button, whose text follows
        // Prefs.compass. The lower bound is the top of the hint, so this works only while that
        // hint is on screen. Example: with the row ending at 200 and the hint starting at 600,
        // tapPlan(20f) taps x = width/2 + 20, y = 400.
        val top = rule.onNodeWithText(if (Prefs.compass) "Hide" else "Show compass").fetchSemanticsNode().boundsInRoot.bottom
        val bottom = rule.onNodeWithText("Tap twice to start the map").fetchSemanticsNode().boundsInRoot.top
        rule.onRoot().performTouchInput { click(Offset(width / 2f + dx, (top + bottom) / 2 + dy)) }
        rule.waitForIdle()
    }

    private fun back() {
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    /**
     * The default argument fetches the activity's decor view; the flag counts when set on that
     * view or any descendant, searched recursively.
     */
    private fun keptOn(v: View = app.let { var d: View? = null; it.onActivity { a -> d = a.window.decorView }; d!! }): Boolean =
        v.keepScreenOn || (v as? ViewGroup)?.let { g -> (0 until g.childCount).any { keptOn(g.getChildAt(it)) } } == true

    /** The survey as the autosave writes it, once it passes check. */
    private fun saved(check: (Survey) -> Boolean): Survey {
        // Five seconds of clock and looper give the periodic save a chance before polling. The
        // check runs against the only stored survey; zero or several surveys count as not yet.
        idle(5_000)
        rule.waitUntil(5_000) { Store.surveys(ctx).singleOrNull()?.let(check) == true }
        return Store.surveys(ctx).single()
    }

    @Test fun blankSurveyFinishesIntoResults() {
        shadowOf(ctx.getSystemService(WifiManager::class.java)).setScanResults(listOf(
            ShadowScanResult.newInstance("Home", "AA:BB:CC:DD:EE:01", "[WPA2-PSK-CCMP]", -50, 5180)))
        blankSurvey()
        rule.onNodeWithText("Walk survey in progress - saved as you go - app 2.0.36").assertExists()
        rule.onNodeWithText("Finish and save").performClick()       // not yet: fewer than two taps
        rule.onNodeWithText("Overall").assertDoesNotExist()
        tapPlan(-20f, -20f)
        idle(2_000)
        // Delivers the scan result set above as a second scan; the first was requested on entering
        // the walk.
        ctx.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).setPackage(ctx.packageName))
        idle(500)
        tapPlan(20f, 20f)
        idle(2_000)
        rule.onNodeWithText("2 taps").assertExists()
        // The screen stays on during the walk; finishing clears the flag, as checked below.
        assertTrue(keptOn())
        rule.onNodeWithText("Tap twice to start the map").assertDoesNotExist()
        rule.onNodeWithText("Finish and save").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("Overall").assertExists()
        assertFalse(keptOn())
        val s = Store.surveys(ctx).single()
        assertTrue(s.done)
        assertTrue(s.name.startsWith("Survey "))
        assertEquals("Home", s.ssid)
        assertEquals(0.8f, s.aspect)
        assertNull(s.plan)
        assertEquals(2, s.taps.size)
        // The first tap was 20 px left of and above the centre, the second 20 px right and below,
        // so x falls either side of 0.5 and y increases.
        assertTrue(s.taps[0].x < 0.5f && s.taps[1].x > 0.5f && s.taps[0].y < s.taps[1].y)
        assertTrue(s.taps.none { it.auto || it.brk })
        assertTrue(s.samples.size >= 8 && s.samples.all { it.rssi == -55 })
        // The scan requested on entry and the one broadcast here, each recorded once.
        assertEquals(2, s.scans.map { it.t }.distinct().size)
        assertEquals(2, s.scans.size)
        assertEquals(-50, s.scans[1].nets.single().level)
        assertTrue(s.readings().isNotEmpty())
    }

    @Test fun undoRemovesTheLastTap() {
        blankSurvey()
        tapPlan()
        rule.onNodeWithText("1 taps").assertExists()
        rule.onNodeWithText("Undo last tap").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("0 taps").assertExists()
        rule.onNodeWithText("Stand still and tap the plan where you are standing now.").assertExists()
    }

    private fun image(name: String, w: Int, h: Int): File =
        File(ctx.cacheDir, name).apply {
            // The bitmap is blank; only its size matters, since the plan's aspect comes from it:
            // 400 by 200 gives 2.
            outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }

    /** Answers the activity the app started last for a result. */
    private fun answer(code: Int, data: Intent?) {
        app.onActivity { a ->
            val sent = shadowOf(a).nextStartedActivityForResult
            shadowOf(a).receiveResult(sent.intent, code, data)
        }
        idle(100)
    }

    @Test fun pictureFromThePhoneBecomesThePlan() {
        open("Map my Wi-Fi")
        rule.onNodeWithText("Choose a picture from your phone").performClick()
        rule.waitForIdle()
        // gone.png is never written, so opening it fails and the error shows.
        answer(Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(ctx.cacheDir, "gone.png"))))
        rule.onNodeWithText("That picture could not be opened. Try another one.").assertExists()
        rule.onNodeWithText("Choose a picture from your phone").performClick()
        rule.waitForIdle()
        answer(Activity.RESULT_OK, Intent().setData(Uri.fromFile(image("plan.png", 400, 200))))
        rule.onNodeWithText("Walk survey in progress - saved as you go - app 2.0.36").assertExists()
        val s = saved { it.plan != null }
        assertEquals(2f, s.aspect, 0.01f)
        assertTrue(File(s.plan!!).exists())
    }

    @Test fun cameraPhotoBecomesThePlan() {
        open("Map my Wi-Fi")
        rule.onNodeWithText("Take a picture of a layout drawing").performClick()
        rule.waitForIdle()
        answer(Activity.RESULT_CANCELED, null)
        rule.onNodeWithText("Take a picture of a layout drawing").assertExists()
        rule.onNodeWithText("Take a picture of a layout drawing").performClick()
        rule.waitForIdle()
        // The camera result carries no data and the photo is looked for at Store.planTemp(ctx), so
        // the 300 by 400 image goes there first, giving aspect 300/400 = 0.75.
        image("shot.png", 300, 400).copyTo(Store.planTemp(ctx), true)
        answer(Activity.RESULT_OK, null)
        val s = saved { it.plan != null }
        assertEquals(0.75f, s.aspect, 0.01f)
        assertTrue(File(s.plan!!).exists())
    }

    @Test fun noCameraAppSaysSo() {
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // no activity resolves, here the camera's.
        shadowOf(ctx as Application).checkActivities(true)
        open("Map my Wi-Fi")
        rule.onNodeWithText("Take a picture of a layout drawing").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("No camera app was found.").assertExists()
    }

    @Test fun discardRemovesTheSurvey() {
        blankSurvey()
        tapPlan()
        // Waits until the tap is stored, so Discard has to remove a survey that really exists.
        saved { it.taps.size == 1 }
        back()
        // The first back only raises the leave dialog; keeping on dismisses it and stays on the
        // walk.
        rule.onNodeWithText("Keep surveying").performClick()
        rule.onNodeWithText("Leave this walk?").assertDoesNotExist()
        back()
        rule.onNodeWithText("Discard").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("Map my Wi-Fi").assertExists()
        assertTrue(Store.surveys(ctx).isEmpty())
        rule.onNodeWithText("Continue").assertDoesNotExist()
    }

    @Test fun saveForLaterResumesWithABreak() {
        blankSurvey()
        tapPlan()
        back()
        rule.onNodeWithText("Save for later").performClick()
        rule.waitForIdle()
        assertFalse(Store.inProgress(ctx)!!.done)
        rule.onNodeWithText("Continue").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("Continuing this survey - saved as you go - app 2.0.36").assertExists()
        tapPlan(20f)
        val s = saved { it.taps.size == 2 }
        // The tap made after resuming is marked as a break; the first one is not.
        assertEquals(listOf(false, true), s.taps.map { it.brk })
    }

    @Test fun leavingTheWalkOtherwiseSavesIt() {
        blankSurvey()
        // The empty survey is stored before the tap, so the count after close shows the tap was
        // written then.
        saved { it.taps.isEmpty() }
        tapPlan()
        app.close()
        assertEquals(1, Store.surveys(ctx).single().taps.size)
    }

    // A geo survey 40 m by 30 m whose top-left corner is at (29.42, -98.49).
    private val west = -98.49
    private val north = 29.42

    private fun geoSurvey() {
        // Both location permissions are granted before launch, so the walk can ask for fixes.
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // The aspect 40/30 matches the outline's width and height in metres; done=false makes this
        // the survey that Continue resumes.
        Store.save(ctx, Survey("geo1", "Office", 1L, null, 40f / 30f, "Home").also {
            it.geo = doubleArrayOf(west, north, 40.0, 30.0); it.done = false
        })
        open("Continue")
    }

    /** A fix mx metres east and my metres south of the corner. */
    private fun fix(mx: Double, my: Double, acc: Float = 5f) {
        idle(1_000)                         // the GPS request asks for a fix a second at most
        // Metres become degrees by dividing by metres per degree, longitude's scale taken at the
        // fix's own latitude; fix(10.0, 15.0) lies 10 m east and 15 m south of the corner.
        val lat = north - my / mPerDegLat(north)
        shadowOf(ctx.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = west + mx / mPerDegLon(lat); accuracy = acc; time = System.currentTimeMillis()
            // Wall time and elapsed realtime both come from the current clocks, so the fix is
            // current on both.
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        idle(100)
    }

    @Test fun locationFixesAddAutoTaps() {
        geoSurvey()
        rule.onNodeWithText("Finding you... If nothing happens in a few seconds, tap the plan where you are standing.").assertExists()
        fix(10.0, 15.0, acc = 40f)          // coarse: not plotted, and the hint says so
        rule.onNodeWithText("0 taps").assertExists()
        // 131 ft is the 40 m accuracy in feet (40 × 3.28 ≈ 131).
        rule.onNodeWithText("(only within about 131 ft)", substring = true).assertExists()
        fix(10.0, 15.0)
        rule.onNodeWithText("1 points").assertExists()
        // 16 ft is the default 5 m accuracy (5 × 3.28 ≈ 16).
        rule.onNodeWithText("Tracking you automatically (within about 16 ft)", substring = true).assertExists()
        fix(10.0, 15.0, acc = 40f)          // a coarse fix doesn't replace a good one from the last 5 s
        rule.onNodeWithText("Tracking you automatically (within about 16 ft)", substring = true).assertExists()
        fix(30.0, 15.0)                     // smoothed halfway: 20 m east
        fix(200.0, 15.0)                    // well outside the outline
        rule.onNodeWithText("Your location is outside this building's outline. Walk inside, or tap the plan where you are.").assertExists()
        val s = saved { it.taps.size == 2 }
        assertTrue(s.taps.all { it.auto && !it.brk })
        // 10 m of the 40 m width gives x 0.25; 15 m of the 30 m height gives y 0.5.
        assertEquals(0.25f, s.taps[0].x, 0.01f)
        assertEquals(0.5f, s.taps[0].y, 0.01f)
        // The smoothed fix at 20 m east: 20/40 = 0.5; the fix 200 m out added no tap.
        assertEquals(0.5f, s.taps[1].x, 0.01f)
    }

    @Test fun aTapKeepsItsOffsetFromTheFix() {
        geoSurvey()
        fix(10.0, 15.0)
        tapPlan()
        // The hand tap comes after the auto tap from the fix, so it is the second.
        val hand = saved { it.taps.size == 2 }.taps.last()
        assertFalse(hand.auto)
        fix(30.0, 15.0)                     // raw moves from 0.25 to 0.5; the tap's offset is kept
        val s = saved { it.taps.size == 3 }
        // The raw fix moved 20 m, i.e. 20/40 = 0.25 of the width, and the new auto tap lands that
        // far from the hand tap.
        assertEquals(hand.x + 0.25f, s.taps[2].x, 0.01f)
        assertEquals(hand.y, s.taps[2].y, 0.01f)
    }

    @Test fun compassShowsTheHeading() {
        val sm = ctx.getSystemService(SensorManager::class.java)
        val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        shadowOf(sm).addSensor(rotation)
        blankSurvey()
        rule.onNodeWithText("No compass reading yet").assertExists()
        // A quarter turn about the vertical axis: facing east.
        val h = Math.sqrt(0.5).toFloat()
        // The values are the rotation vector's x, y, z and scalar part; h = √0.5 is both sin and
        // cos of 45°, half the 90° turn.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation).setValues(floatArrayOf(0f, 0f, -h, h)).build())
        rule.waitForIdle()
        rule.onNodeWithText("Facing E  90°").assertExists()
        rule.onNodeWithText("Hide").performClick()
        rule.waitForIdle()
        // The toggle is kept in Prefs.compass, which tapPlan also reads to find the row's button.
        assertFalse(Prefs.compass)
        rule.onNodeWithText("Facing E  90°").assertDoesNotExist()
        rule.onNodeWithText("Show compass").performClick()
        rule.waitForIdle()
        assertTrue(Prefs.compass)
        rule.onNodeWithText("Facing E  90°").assertExists()
    }
}
