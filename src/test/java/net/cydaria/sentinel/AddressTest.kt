package net.cydaria.sentinel

import android.net.wifi.WifiManager
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.util.concurrent.Semaphore
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowWifiInfo
import stubs.GeoStub
import stubs.Stubs

/**
 * A survey on a building found by address (issue 7), through the stand-ins' address table
 * (stubs/addresses.csv) and footprints (stubs/footprints.json): 120 Harbor Rd stands in a
 * 20 x 12 m footprint; Port Ellis Library has two buildings within 120 m; 77 Quarry Ln none.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class AddressTest {
    @get:Rule val rule = appRule()

    @Before fun connected() {
        shadowOf(ctx.getSystemService(WifiManager::class.java)).setConnectionInfo(ShadowWifiInfo.newInstance().also {
            shadowOf(it).setSSID("Home"); shadowOf(it).setNetworkId(1); shadowOf(it).setRssi(-55)
        })
    }

    private fun shown(text: String, substring: Boolean = false) =
        rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

    private fun wait(text: String, substring: Boolean = false) = rule.waitUntil(15_000) { shown(text, substring) }

    private fun newSurvey(typed: String) {
        launchApp()
        rule.onNodeWithText("Map my Wi-Fi").performClick()
        rule.onNode(hasSetTextAction() and hasText("Address or business name")).performTextInput(typed)
    }

    private fun find(typed: String, message: String) {
        newSurvey(typed)
        rule.waitForIdle()
        rule.onNodeWithText("Find this address").performClick()
        wait(message, substring = true)
    }

    /** Types part of 120 Harbor Rd and picks its suggestion. */
    private fun pickHarborRd() {
        newSurvey("120 Harb")
        wait("120 Harbor Rd, Port Ellis, ME 04011")
        rule.onNodeWithText("120 Harbor Rd, Port Ellis, ME 04011").performClick()
    }

    private val width = hasSetTextAction() and hasText("Building width (ft)")

    /** Choosing a building fills the width field last, after the outline shows. */
    private fun widthShows(ft: String) = rule.waitUntil(15_000) { rule.onAllNodes(width and hasText(ft)).fetchSemanticsNodes().isNotEmpty() }

    private fun useBuilding(): Survey {
        rule.waitUntil(15_000) { !shown("Getting the photo...") }
        rule.onNodeWithText("Use this building").performScrollTo().performClick()
        wait("Walk survey in progress", substring = true)
        rule.waitUntil(5_000) { Store.inProgress(ctx) != null }
        return Store.inProgress(ctx)!!
    }

    @Test fun pickedAddressStartsAWalkOnItsPlan() {
        pickHarborRd()
        wait("120 HARBOR RD - about 66 ft x 39 ft, 2583 sq ft footprint")
        widthShows("66")
        val s = useBuilding()
        // The footprint's west edge -69.9001245 and north edge 43.900054, each 3 m (15% of 20 m) out.
        val g = s.geo!!
        assertEquals(-69.9001618, g[0], 2e-6)
        assertEquals(43.9000810, g[1], 2e-6)
        assertEquals(26.0, g[2], 0.1)
        assertEquals(18.0, g[3], 0.1)
        // The sheet is 26 m wide, scaled from the outline's 65.6 ft to the 66 ft the width field shows.
        assertEquals(26f * 66f / (20f * 3.28084f), s.widthM, 0.05f)
        assertEquals("120 Harbor Rd, Port Ellis", s.name)
        // The walk is on the plan drawn for this footprint, with its satellite view beside it.
        assertTrue(File(s.plan!!).isFile && s.plan!!.startsWith(File(ctx.filesDir, "plans").path))
        assertTrue(File(s.sat!!).isFile)
        assertEquals(26f / 18f, s.aspect, 0.01f)
        // A walk on a geo plan asks for location (not granted here) to place the walker on it.
        assertTrue(shown("Location access is off, so the app can't find you", substring = true))
    }

    @Test fun typedWidthRescalesThePlan() {
        pickHarborRd()
        widthShows("66")
        rule.onNode(width).performTextReplacement("80ft")
        val s = useBuilding()
        // 80 ft over the outline's 65.6 ft scales the 26 m sheet; the true world size stays.
        assertEquals(26f * 80f / (20f * 3.28084f), s.widthM, 0.2f)
        assertEquals(26.0, s.geo!![2], 0.1)
        assertTrue(File(s.sat!!).isFile)
    }

    /** Imagery requests wait here for a permit each, first come first served, then find no tile. */
    private val tiles = Semaphore(0, true)

    private fun holdTiles() {
        (Geo::class.java.getDeclaredField("tileCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        Stubs.route("server.arcgisonline.com") { tiles.acquire(); MockResponse().setResponseCode(404) }
    }

    @After fun serveTiles() { tiles.release(1_000); GeoStub.install() }

    @Test fun useBuildingLocksWhileItsPhotoLoads() {
        holdTiles()
        pickHarborRd()
        widthShows("66")
        // 66 ft over the outline's 65.6 ft fetches the photo again, which is held: a second tap does nothing.
        rule.onNodeWithText("Use this building").performScrollTo().performClick()
        rule.onNodeWithText("Use this building").assertIsNotEnabled()
    }

    @Test fun anEarlierSearchsPhotoIsDropped() {
        holdTiles()
        pickHarborRd()
        wait("120 HARBOR RD - about 66 ft", substring = true)
        rule.onNode(hasSetTextAction() and hasText("Address or business name")).performTextReplacement("Port Ellis Library")
        rule.onNodeWithText("Find this address").performClick()
        wait("2 SCHOOL ST - about 98 ft x 59 ft", substring = true)
        // The first search's photo request, queued first, ends with no photo while the new one's is held.
        rule.waitUntil(15_000) { tiles.queueLength == 2 }
        tiles.release(1)
        rule.waitUntil(15_000) { tiles.queueLength == 1 }
        Thread.sleep(1_000)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shown("Getting the photo..."))
    }

    @Test fun otherBuildingsNearAPlaceCanBePicked() {
        // No house number: Esri scores it low and Census has no match, so Nominatim places it;
        // the building holding the point comes first, the one 35 m west second.
        find("Port Ellis Library", "2 SCHOOL ST - about 98 ft x 59 ft, 5813 sq ft footprint")
        assertTrue(shown("Not the right building? There are 2 here:"))
        rule.onNodeWithText("Building 2 - 1292 sq ft - 4 SCHOOL ST").performScrollTo().performClick()
        wait("4 SCHOOL ST - about 39 ft x 33 ft, 1292 sq ft footprint")
        assertTrue(shown("> Building 2", substring = true))
    }

    @Test fun unknownAddressIsNotFound() {
        find("500 Lighthouse Way", "That address was not found.")
        assertNull(Store.inProgress(ctx))
    }

    @Test fun addressWithNoFootprintNearSaysSo() {
        find("77 Quarry Ln", "no building outline is recorded there")
        assertTrue(shown("Find this address"))
    }

    @Test fun addressFilterKeysOnNumberAndStreetWord() {
        assertEquals("PROP_ADDR LIKE '500 %MAIN%'", Geo.addressFilter("500 N Main St, Anywhere, ME"))
        assertEquals("PROP_ADDR LIKE '12 %OAK%'", Geo.addressFilter("12-B Oak Ave"))
        assertNull(Geo.addressFilter("12B Oak Ave"))
        assertNull(Geo.addressFilter("Port Ellis Library, Port Ellis"))
        assertNull(Geo.addressFilter("9 North St"))
    }

    @Test fun locateFallsThroughTheGeocoders() = runBlocking {
        launchApp()
        // Esri scores 2 School St 75, under its bar of 80: the Census match wins, in its spelling.
        assertEquals(Place("2 SCHOOL ST, PORT ELLIS, ME 04011", 43.902, -69.9), Geo.locate("2 School St", null))
        assertEquals(Place("120 Harbor Rd, Port Ellis, ME 04011", 43.9, -69.9), Geo.locate("120 harbor road", "0"))
        assertNull(Geo.locate("500 Lighthouse Way", null))
    }
}
