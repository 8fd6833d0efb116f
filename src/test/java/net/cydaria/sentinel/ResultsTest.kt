/*
 * Tests the Results screen, its PDF and CSV shares, and the survey history list, each on surveys
 * that save writes straight into Store before the app starts. save lays taps 5 s apart along a
 * path of plan fractions, plus a constant-dBm sample every 0.5 s across the walk and one scan with
 * three access points. Counts such as 11 readings and 3 APs follow from those arguments. click
 * fires the semantics click so nodes pushed off screen still respond, open goes Home > Surveys >
 * Edit, and shared pulls the file behind the last chooser intent out of the cache directory.
 */
package net.cydaria.sentinel

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.PDFRenderer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Results, its PDF and CSV exports, and the survey history (issue 6), on surveys the test saves. */
@RunWith(RobolectricTestRunner::class)
class ResultsTest {
    @get:Rule val rule = appRule()

    /**
     * One timestamp serves the whole test, so the ago offsets and the date stamp expected on a
     * history row line up.
     */
    private val now = System.currentTimeMillis()

    /** A walk along [path] (plan fractions, 5 s apart), one sample of [dbm] every 0.5 s, one scan. */
    private fun save(id: String, name: String, dbm: Int, ago: Long = 0, done: Boolean = true,
                     path: List<Pair<Float, Float>> = listOf(0.3f to 0.5f, 0.7f to 0.5f)) {
        val s = Survey(id, name, now - ago, null, 1.5f, "Home")
        // Tap i lies at 1000 + 5000·i ms, so the default two-point path spans 1000 to 6000 ms.
        path.forEachIndexed { i, (x, y) -> s.taps.add(Tap(x, y, 1000L + 5000L * i)) }
        // Samples run from 1000 ms to the last tap time, 5000·n − 4000; for two taps that is
        // 1000..6000 step 500, eleven samples.
        for (t in 1000L..5000L * path.size - 4000 step 500) s.samples.add(Sample(t, dbm))
        // Two Home BSSIDs on 5180 MHz and one Cafe on 2437 MHz with SAE, which the CSV test
        // expects as WPA3 on channel 6 at width 20.
        s.scans.add(ScanSnap(1500, listOf(
            Net("Home", "AA:BB:CC:00:00:01", -48, 5180, 1, "[RSN-PSK-CCMP]"),
            Net("Home", "AA:BB:CC:00:00:02", -61, 5180, 1, "[RSN-PSK-CCMP]"),
            Net("Cafe", "AA:BB:CC:00:00:03", -75, 2437, 0, "[RSN-SAE-CCMP]"))))
        // done false leaves the survey in progress, which history marks and Edit opens as a walk.
        s.done = done
        Store.save(ctx, s)
    }

    /** Clicks through the node's click action, so a card the update offer pushes down is still hit. */
    private fun click(text: String) {
        rule.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }

    /** Home > Surveys, select the survey, Edit. */
    private fun open(name: String) {
        click("Surveys")
        click(name)
        click("Edit")
    }

    /** The file the last share handed to the chooser. */
    private fun shared(): File {
        val chooser = shadowOf(ctx as Application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // After checking the chooser and the provider authority, the URI path is resolved under
        // cacheDir, which is how the PDF test finds reports/ there.
        assertEquals("net.cydaria.sentinel.files", uri.authority)
        return File(ctx.cacheDir, uri.path!!)
    }

    @Test fun resultsShowGradeAndFindings() {
        save("a", "Strong walk", -50)
        launchApp()
        open("Strong walk")
        // A steady -50 dBm grades A, while the short two-tap path leaves most of the plan
        // uncovered.
        rule.onNodeWithText("A").assertExists()
        rule.onNodeWithText("Excellent").assertExists()
        rule.onNodeWithText("No weak spots found").assertExists()
        rule.onNodeWithText("Less than half of the plan was covered", substring = true).assertExists()
    }

    @Test fun weakAndDippingWalksGetTheirFindings() {
        // Six points sweeping the plan cover enough area to drop the under-half warning.
        val zigzag = listOf(0.1f to 0.1f, 0.9f to 0.1f, 0.9f to 0.5f, 0.1f to 0.5f, 0.1f to 0.9f, 0.9f to 0.9f)
        save("w", "Weak walk", -80, path = zigzag)
        // A steady -70 dBm walk gets the dip finding instead of a weak spot.
        save("d", "Dip walk", -70, ago = 1000)
        launchApp()
        open("Weak walk")
        rule.onNodeWithText("F").assertExists()
        rule.onNodeWithText("Poor").assertExists()
        rule.onNodeWithText("Weak spot toward the", substring = true).assertExists()
        rule.onNodeWithText("Less than half of the plan was covered", substring = true).assertDoesNotExist()
        click("Back")
        open("Dip walk")
        rule.onNodeWithText("Signal dips toward the", substring = true).assertExists()
    }

    @Test fun pdfIsOnePage() {
        save("a", "Strong walk", -50)
        launchApp()
        open("Strong walk")
        click("Share PDF report")
        val file = shared()
        // The report is named after the survey, inside reports/ in the cache.
        assertEquals(File(ctx.cacheDir, "reports/Strong walk.pdf").canonicalPath, file.canonicalPath)
        Loader.loadPDF(file).use { pdf ->
            assertEquals(1, pdf.numberOfPages)
            val box = pdf.getPage(0).mediaBox
            // 612 by 792 points is US Letter.
            assertEquals(612f to 792f, box.width to box.height)
            val img = PDFRenderer(pdf).renderImage(0)
            // -1 is opaque white in ARGB, so any other pixel shows that something was drawn.
            assertTrue((0 until img.height).any { y -> (0 until img.width).any { x -> img.getRGB(x, y) != -1 } })
        }
    }

    @Test fun technicalViewAndCsvHoldEveryReadingAndAccessPoint() {
        save("a", "Strong walk", -50)
        launchApp()
        open("Strong walk")
        // Export CSV appears only in the technical view.
        rule.onNodeWithText("Export CSV").assertDoesNotExist()
        click("Show technical details")
        // Eleven matches the eleven samples that save produced.
        rule.onNodeWithText("11").assertExists()
        rule.onNodeWithText("placed readings").assertExists()
        rule.onNodeWithText("Highlighted channels", substring = true).assertExists()
        // The two Home entries on 5180 MHz each show 36 / 40.
        rule.onAllNodesWithText("36 / 40").assertCountEquals(2)
        click("Export CSV")
        val rows = shared().readText().trim().lines()
        assertEquals("type,x,y,dbm,ssid,bssid,band_ghz,channel,width_mhz,security", rows[0])
        // One header, one reading row per sample with empty AP columns, and one ap row per scanned
        // network with empty x and y: 1 + 11 + 3 rows.
        assertEquals(11, rows.count { it.startsWith("reading,") && it.endsWith(",-50,\"Home\",,,,,") })
        assertEquals(3, rows.count { it.startsWith("ap,") })
        assertTrue(rows.contains("ap,,,-75,\"Cafe\",AA:BB:CC:00:00:03,2.4,6,20,WPA3"))
        assertEquals(1 + 11 + 3, rows.size)
    }

    @Test fun renamePersistsAndABlankNameChangesNothing() {
        save("a", "Strong walk", -50)
        launchApp()
        open("Strong walk")
        fun rename(to: String) {
            click("Rename")
            rule.onNode(hasSetTextAction()).performTextReplacement(to)
            click("Save")
        }
        // Surrounding spaces are trimmed before saving.
        rename("  Upstairs ")
        assertEquals("Upstairs", Store.survey(ctx, "a")!!.name)
        rule.onNodeWithText("Upstairs").assertExists()
        // A name of only spaces leaves the stored name unchanged.
        rename("   ")
        assertEquals("Upstairs", Store.survey(ctx, "a")!!.name)
    }

    @Test fun continueWaitsForTheSurveyInProgress() {
        save("a", "Strong walk", -50)
        save("b", "Kitchen", -60, ago = 1000, done = false)
        launchApp()
        open("Strong walk")
        // An unfinished survey blocks continuing any other.
        rule.onNodeWithText("Continue this survey").assertIsNotEnabled()
        rule.onNodeWithText("Finish or discard \"Kitchen\" first", substring = true).assertExists()
        Store.delete(ctx, Store.survey(ctx, "b")!!)
        click("Back")
        open("Strong walk")
        // Once it is deleted and Results is reopened, Continue is enabled.
        rule.onNodeWithText("Continue this survey").assertIsEnabled()
        click("Continue this survey")
        // Continuing reopens the survey, so done goes back to false.
        assertFalse(Store.survey(ctx, "a")!!.done)
        rule.onNodeWithText("Finish and save").assertExists()
    }

    @Test fun historyListsNewestFirstAndOpens() {
        save("old", "Older", -50, ago = 2 * 86_400_000L)
        save("new", "Newest", -50)
        save("walk", "Walk", -50, ago = 86_400_000L, done = false)
        // An unreadable file in the surveys folder must be skipped, not break the list.
        File(ctx.filesDir, "surveys/bad.json").writeText("{not json")
        // Two points 0.01° of latitude apart show in the drives list as 0.7 miles.
        Store.save(ctx, Drive("d1", now).apply {
            pts.add(DrivePt(29.42, -98.49, now, -98, -52))
            pts.add(DrivePt(29.43, -98.49, now + 60_000, -97, -60))
        })
        launchApp()
        click("Surveys")
        fun top(t: String) = rule.onNodeWithText(t).fetchSemanticsNode().boundsInRoot.top
        // Rows follow the timestamp, newest first, whatever the done state.
        assertTrue(top("Newest") < top("Walk") && top("Walk") < top("Older"))
        // The unfinished survey's row shows its date stamp followed by "in progress".
        rule.onNodeWithText(Store.stamp(now - 86_400_000L) + " - in progress").assertExists()
        rule.onNodeWithText("0.7 miles - 2 points").assertExists()

        // ✕ deselects; Edit opens a finished survey's results, an unfinished one's walk.
        click("Older")
        click("✕")
        rule.onNodeWithText("Edit").assertDoesNotExist()
        click("Older")
        click("Edit")
        rule.onNodeWithText("Share PDF report").assertExists()
        click("Back")
        open("Walk")
        rule.onNodeWithText("Finish and save").assertExists()
    }

    @Test fun historyDeletesSurveysAndExportsAndDeletesDrives() {
        save("old", "Older", -50, ago = 1000)
        save("new", "Newest", -50)
        Store.save(ctx, Drive("d1", now).apply {
            pts.add(DrivePt(29.42, -98.49, now, -98, -52))
            pts.add(DrivePt(29.43, -98.49, now + 60_000, -97, null))
        })
        launchApp()
        click("Surveys")
        // Each row has a Delete button, so the ancestor match picks the one in the Older row.
        rule.onNode(hasText("Delete") and hasAnyAncestor(hasText("Older"))).performClick()
        rule.waitForIdle()
        rule.onNodeWithText("Older").assertDoesNotExist()
        assertNull(Store.survey(ctx, "old"))
        rule.onNodeWithText("Newest").assertExists()

        click("Export")
        // Both drive points are exported, including the one with no Wi-Fi reading.
        val geo = JSONObject(shared().readText())
        assertEquals(2, geo.getJSONArray("features").length())
        // The last Delete belongs to the drive row, which comes after the survey rows.
        rule.onAllNodesWithText("Delete").onLast().performClick()
        rule.waitForIdle()
        assertTrue(Store.drives(ctx).isEmpty())
        rule.onNodeWithText("No drives yet.").assertExists()
    }
}
