package net.cydaria.sentinel

import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Stubs
import stubs.UpdateStub

/** The update offer on Home, Settings' check, and installing through the system installer (issue 11). */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule val rule = appRule()

    @After fun serverBack() { UpdateStub.down = false; UpdateStub.code = null }

    private fun click(text: String) {
        // Matching on a click action skips plain text that repeats the label, and scrolling first
        // reaches buttons below the fold.
        rule.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick(); rule.waitForIdle()
    }
    /**
     * Fails after 10 seconds if no node shows exactly this text.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun homeOffersTheNewerBuildAndInstallingStartsTheInstaller() {
        val app = launchApp()
        waitFor("Update 2.0.37 available")
        click("Update 2.0.37 available")
        waitFor("Confirm the installation to finish updating to 2.0.37.")
        var sent: Intent? = null
        // nextStartedActivity takes the earliest recorded launch, or null when nothing was
        // started.
        app.onActivity { sent = shadowOf(it).nextStartedActivity }
        val i = sent!!
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("application/vnd.android.package-archive", i.type)
        assertEquals("net.cydaria.sentinel.files", i.data!!.authority)
        assertTrue(i.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The provider's "updates" path is the cache's updates/ folder.
        assertEquals("/updates/sentinel-2.0.37.apk", i.data!!.path)
        // The cached APK must match the served file byte for byte.
        assertEquals(File(Stubs.data, "sentinel-2.0.37.apk").readText(), File(ctx.cacheDir, "updates/sentinel-2.0.37.apk").readText())
    }

    @Test fun sameVersionIsTheLatest() {
        UpdateStub.code = BuildConfig.VERSION_CODE
        launchApp()
        click("Settings")
        click("Check for updates")
        waitFor("You have the latest version.")
    }

    @Test fun unreachableServerIsReported() {
        val app = launchApp()
        waitFor("Update 2.0.37 available")
        // The server goes down only after the offer loads, so the download itself fails.
        UpdateStub.down = true
        click("Update 2.0.37 available")
        waitFor("Could not reach the update server. Check your internet connection and try again.")
        app.onActivity { assertNull(shadowOf(it).nextStartedActivity) }
    }
}
