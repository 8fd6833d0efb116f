/*
 * Runs the speed check screen under Robolectric against the responses that Stubs and SpeedStub
 * serve, for the M-Lab, Cloudflare and LibreSpeed providers. Each test opens the screen, picks a
 * provider, starts a run through run(), then reads the result rows back with value() and mbps().
 * Those helpers rely on each label text being followed directly by its value in semantics order.
 */
package net.cydaria.sentinel

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.SpeedStub
import stubs.Stubs

/** The speed check (issue 8): M-Lab, Cloudflare and LibreSpeed against their stand-ins. */
@RunWith(RobolectricTestRunner::class)
class SpeedTest {
    @get:Rule val rule = appRule()

    /**
     * SpeedStub is installed again after every test, since providerOutOfReachShowsItsMessage
     * reroutes speed.cloudflare.com through Stubs.route to drop connections.
     */
    @After fun restoreStandIns() = SpeedStub.install()

    /**
     * Scrolls first because the target may lie outside the visible part of a scrolling list;
     * waitForIdle lets the recomposition settle before the next lookup.
     */
    private fun click(text: String) { rule.onNodeWithText(text).performScrollTo().performClick(); rule.waitForIdle() }

    /** A tap on something outside a scrolling list (the dialog's search link). */
    private fun tap(text: String) { rule.onNodeWithText(text).performClick(); rule.waitForIdle() }

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Starts a run and waits until the button offers another. */
    private fun run() {
        // After a first run the button's text changes, so the label is chosen from what is on
        // screen.
        click(if (shown("Run it again")) "Run it again" else "Start speed check")
        // A run that ends in an error message also offers "Run it again", so the wait ends either
        // way.
        rule.waitUntil(90_000) { shown("Run it again") }
    }

    /** The value in the result row labelled [label]. */
    private fun value(label: String): String {
        // Matching the empty substring selects every node carrying text; each node's text parts
        // are joined into one string.
        val texts = rule.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].joinToString("") }
        // The label must appear as a whole node text, and the first match wins: for ["M-Lab
        // download", "42.1 Mbps"] this returns "42.1 Mbps".
        return texts[texts.indexOf(label) + 1]
    }

    private fun mbps(label: String) = value(label).removeSuffix(" Mbps").toDouble()

    @Test fun eachProviderMeasuresAgainstItsStandIn() {
        launchApp()
        click("Speed check")
        // One run per provider; each keeps the earlier providers' rows.
        for (p in listOf("M-Lab", "Cloudflare", "LibreSpeed")) { click(p); run() }
        for (p in listOf("M-Lab", "Cloudflare", "LibreSpeed")) {
            assertTrue(mbps("$p download") > 0)
            assertTrue(mbps("$p upload") > 0)
            rule.onNodeWithText("$p round-trip time").assertExists()
        }
        // The nearest stand-in site, 300 km away: 3 ms in the server's MinRTT.
        assertEquals("Chicago, US (a)", value("M-Lab test server"))
        assertEquals("3.0 ms", value("M-Lab round-trip time"))
        assertEquals("Cloudflare ORD, US", value("Cloudflare test server"))
        // LibreSpeed may measure against either listed server, so either suffix passes.
        assertTrue(value("LibreSpeed test server").endsWith("(Stand-in A)") || value("LibreSpeed test server").endsWith("(Stand-in B)"))
        rule.onNodeWithText("Latency to Air Sentinel server").assertExists()
    }

    @Test fun chosenServersAreTheOnesMeasured() {
        launchApp()
        click("Speed check")
        click("LibreSpeed")
        click("Change")
        rule.onNodeWithText("LibreSpeed test server").assertExists()
        tap("Search the list")
        rule.onNode(hasSetTextAction()).performTextInput("shelby")
        rule.waitUntil(10_000) { shown("Shelbyville, US (Stand-in B)") }
        assertTrue(!shown("Springfield, US (Stand-in A)"))
        click("Shelbyville, US (Stand-in B)")
        // The choice is stored in Prefs as soon as it is picked, before any run.
        assertEquals("12", Prefs.str("libre_choice"))
        run()
        assertEquals("Shelbyville, US (Stand-in B)", value("LibreSpeed test server"))

        // M-Lab's dialog lists the sites near by; one of them is chosen.
        click("M-Lab")
        click("Change")
        rule.waitUntil(10_000) { shown("Toronto, CA") }
        click("Toronto, CA")
        rule.onNodeWithText("Toronto, CA (b)").assertExists()
        run()
        assertEquals("Toronto, CA (b)", value("M-Lab test server"))
        assertEquals("7.0 ms", value("M-Lab round-trip time"))
    }

    @Test fun providerOutOfReachShowsItsMessage() {
        // Routed before launch, so the Cloudflare run cannot get any response.
        Stubs.route("speed.cloudflare.com") { MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START) }
        launchApp()
        click("Speed check")
        click("Cloudflare")
        run()
        rule.onNodeWithText("Could not reach Cloudflare's speed test.").assertExists()

        // An area with no M-Lab server.
        click("M-Lab")
        click("Change")
        click("Japan")
        rule.onNodeWithText("Nearest in Japan").assertExists()
        run()
        rule.onNodeWithText("M-Lab has no server free there right now. Try again later.").assertExists()
        assertTrue(!shown("M-Lab download"))
    }

    @Test fun resultFromResultsIsSavedWithThatSurvey() {
        val s = Survey("sp1", "Kitchen walk", System.currentTimeMillis(), null, 1.5f, "Home")
        s.taps.add(Tap(0.3f, 0.5f, 1000L)); s.taps.add(Tap(0.7f, 0.5f, 6000L))
        // 1000 to 6000 in steps of 500 gives 11 samples at -55, spanning the time between the two
        // taps.
        for (t in 1000L..6000L step 500) s.samples.add(Sample(t, -55))
        s.done = true
        Store.save(ctx, s)
        launchApp()
        click("Surveys")
        click("Kitchen walk")
        click("Edit")
        click("Speed check")
        rule.onNodeWithText("Saved with Kitchen walk").assertExists()
        click("Cloudflare")
        run()
        // The result is kept on the survey itself as JSON, its first entry under "tests" being
        // this Cloudflare run.
        val saved = Store.survey(ctx, "sp1")!!.speed!!.getJSONArray("tests").getJSONObject(0)
        assertEquals("Cloudflare", saved.getString("provider"))
        assertTrue(saved.getDouble("downMbps") > 0)
        click("Back")
        rule.onNodeWithText("Cloudflare download").assertExists()
        rule.onNodeWithText("Cloudflare upload").assertExists()
    }
}
