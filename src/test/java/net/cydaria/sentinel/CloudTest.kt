/*
 * Drives the app through account sign-up, sign-in and sign-out, backup, the technician request and
 * the outside lookups. Each test checks what the screen shows and what CloudStub and the "cloud"
 * preferences hold afterwards. Every test starts the app with launchApp under appRule, then steps
 * through the UI with the click, type, shows and waitFor helpers, which wait for idle or poll for
 * up to ten seconds while network calls finish. openResults saves a finished survey straight
 * through Store and then navigates to it, and signUpFromResults adds account creation on top, so
 * the backup and technician tests begin signed in on Results. The live session token is read from
 * Cloud.token and compared with the sealed copy under token_enc.
 */
package net.cydaria.sentinel

import android.content.Context
import android.util.Base64
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.CloudStub

/** Account, the sealed session token, backup, asking a technician and the cloud lookups (issue 10). */
@RunWith(RobolectricTestRunner::class)
class CloudTest {
    @get:Rule val rule = appRule()

    // The stand-in keeps its accounts for the whole run, so every test signs up anew.
    private val email = "ann.${System.nanoTime()}@example.com"
    /**
     * A getter reads through ctx on each use, so it reflects whatever the app has committed; the
     * token tests inspect its raw keys.
     */
    private val cloudPrefs get() = ctx.getSharedPreferences("cloud", Context.MODE_PRIVATE)

    /**
     * Matching on both text and click action keeps plain labels with the same words from being
     * picked. Scroll is turned off for the Send button in the technician dialog.
     */
    private fun click(text: String, scroll: Boolean = true) {
        rule.onNode(hasText(text) and hasClickAction()).apply { if (scroll) performScrollTo() }.performClick(); rule.waitForIdle()
    }
    /**
     * Appends value to the field found by label plus set-text action; it does not clear what is
     * there, so the wrong-password test uses performTextReplacement instead.
     */
    private fun type(label: String, value: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextInput(value)
    /**
     * True when at least one node matches; with substring the text need only be contained, as with
     * the "Backed up." and "Sent." messages.
     */
    private fun shows(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    /**
     * Polls shows for up to ten seconds and fails the test on timeout, for results that arrive
     * after a round trip to CloudStub.
     */
    private fun waitFor(text: String, substring: Boolean = false) = rule.waitUntil(10_000) { shows(text, substring) }

    /** On the account screen: create an account; back where the screen was asked from. */
    private fun createAccount() {
        type("First name", "Ann"); type("Last name", "Lee"); type("Email", email)
        // The password is longer than the ten characters the field label asks for.
        type("Phone number", "5550100"); type("Password (10 characters or more)", "harbor-lights")
        click("Create account")
        // Waiting until the busy text is gone makes callers see the screen the app returns to
        // after the request finishes.
        rule.waitUntil(10_000) { !shows("Please wait...") }
    }

    /** A finished survey with a plan file and one scan, opened in Results (Home > Surveys > Edit). */
    private fun openResults(bssid: String = "AA:BB:CC:00:00:01"): Survey {
        // The plan is five known bytes, so the backup test can compare the decoded upload byte for
        // byte.
        val plan = File(ctx.filesDir, "plans/s1.jpg").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1, 2, 3, 4, 5)) }
        val s = Survey("s1", "Harbor office", System.currentTimeMillis(), plan.path, 1.5f, "Home")
        s.taps.add(Tap(0.3f, 0.5f, 1000L)); s.taps.add(Tap(0.7f, 0.5f, 6000L))
        // Two taps at 1000 and 6000 ms and a -55 dBm sample every 500 ms across that span give
        // eleven samples.
        for (t in 1000L..6000L step 500) s.samples.add(Sample(t, -55))
        // One scan at 1500 ms holds a single network whose BSSID is the parameter, so the maker
        // test can pass its own address.
        s.scans.add(ScanSnap(1500, listOf(Net("Home", bssid, -50, 5180, 1, "[RSN-PSK-CCMP]"))))
        // Marked done so that Edit opens Results rather than the walk.
        s.done = true
        Store.save(ctx, s)
        click("Surveys"); click("Harbor office"); click("Edit")
        return s
    }

    /** Results asks for an account first, then comes back to Results signed in. */
    private fun signUpFromResults(): Survey {
        val s = openResults()
        // Signed out, this button leads to the account screen; after createAccount the same button
        // being present proves the app came back to Results.
        click("Back up to my account")
        createAccount()
        rule.onNodeWithText("Back up to my account").assertExists()
        return s
    }

    @Test fun registerStaysSignedInAcrossLaunches() {
        val app = launchApp()
        click("Settings"); click("Sign in or create account")
        createAccount()
        rule.onNodeWithText("Signed in").assertExists()
        rule.onNodeWithText("Ann Lee ($email)").assertExists()
        // Only the sealed form is on disk.
        val sealed = cloudPrefs.getString("token_enc", null)!!
        assertNotEquals(Cloud.token, sealed)
        assertFalse(cloudPrefs.all.values.contains(Cloud.token))
        // Closing and relaunching checks that the session is rebuilt only from what was written to
        // disk.
        app.close()

        launchApp()
        click("Settings")
        rule.onNodeWithText("Ann Lee ($email)").assertExists()
        // The token restored after relaunch must still be one that CloudStub issued.
        assertTrue(Cloud.token in CloudStub.tokens.keys)
        click("Sign out")
        rule.waitUntil(10_000) { shows("Not signed in") }
        // Sign out must remove the sealed token from disk, not just clear it in memory.
        assertNull(cloudPrefs.getString("token_enc", null))
    }

    @Test fun plaintextTokenIsMovedIntoTheVault() {
        // Seeds the older layout: a plain token key and no token_enc.
        cloudPrefs.edit().putString("token", "legacy-token-1").putString("who", "Bo Park (bo@example.com)").commit()
        launchApp()
        assertEquals("legacy-token-1", Cloud.token)
        // On launch the plain key is removed and token_enc opens through Vault to the same value.
        assertFalse(cloudPrefs.contains("token"))
        assertEquals("legacy-token-1", Vault.open(cloudPrefs.getString("token_enc", null)!!))
        click("Settings")
        rule.onNodeWithText("Bo Park (bo@example.com)").assertExists()
    }

    @Test fun unreadableSealedTokenMeansSignedOut() {
        // token_enc holds a value that Vault cannot open; launch must then treat the session as
        // absent rather than fail.
        cloudPrefs.edit().putString("token_enc", "bm90LXNlYWxlZA==").putString("who", "Bo Park (bo@example.com)").commit()
        launchApp()
        assertNull(Cloud.token)
        click("Settings")
        rule.onNodeWithText("Not signed in").assertExists()
    }

    @Test fun wrongPasswordShowsTheServersMessage() {
        launchApp()
        click("Settings"); click("Sign in or create account")
        createAccount()
        click("Sign out")
        waitFor("Not signed in")
        click("Sign in or create account")
        click("I have an account")
        type("Email", email); type("Password", "wrong-password")
        click("Sign in")
        // The error text comes back from CloudStub, and no token is kept after the refusal.
        waitFor("Wrong email or password.")
        assertNull(Cloud.token)
        // The form stays filled: the right password then signs in.
        rule.onNode(hasSetTextAction() and hasText("Password")).performTextReplacement("harbor-lights")
        click("Sign in")
        waitFor("Signed in")
    }

    @Test fun backUpStoresTheSurveyAndItsPlan() {
        launchApp()
        val s = signUpFromResults()
        click("Back up to my account")
        waitFor("Backed up.", substring = true)
        // CloudStub.surveys is keyed by survey id; the record carries the owner email, the survey
        // JSON and the plan as NO_WRAP Base64.
        val got = CloudStub.surveys.getValue(s.id)
        assertEquals(email, got.getString("owner"))
        assertEquals("Harbor office", got.getJSONObject("survey").getString("name"))
        assertEquals(listOf<Byte>(1, 2, 3, 4, 5), Base64.decode(got.getString("plan"), Base64.NO_WRAP).toList())
    }

    @Test fun askATechnicianSendsALeadAfterTheBackup() {
        launchApp()
        val s = signUpFromResults()
        click("Ask a technician")
        type("How can we help?", "Hi")
        click("Send", scroll = false)
        // Under 3 characters nothing is sent and the dialog stays.
        rule.onNodeWithText("How can we help?").assertExists()
        // Padding is added on purpose: the stored message must come back trimmed.
        rule.onNode(hasSetTextAction()).performTextReplacement("  Weak signal upstairs  ")
        click("Send", scroll = false)
        waitFor("Sent.", substring = true)
        // single fails if this account sent no lead or more than one.
        val lead = CloudStub.leads.single { it.getString("owner") == email }
        assertEquals("Weak signal upstairs", lead.getString("message"))
        assertEquals(s.id, lead.getString("surveyId"))
        // Sending a lead also leaves the survey backed up.
        assertTrue(CloudStub.surveys.containsKey(s.id))
    }

    @Test fun refusedTokenAsksToSignInAgainAndSignsOut() {
        launchApp()
        signUpFromResults()
        // Dropping the token from CloudStub makes the next request be refused while the app still
        // holds it.
        CloudStub.tokens.remove(Cloud.token)
        click("Back up to my account")
        waitFor("Please sign in again.")
        // A refusal signs out fully: the token is cleared in memory and on disk, and Results shows
        // the account prompt again.
        assertNull(Cloud.token)
        assertNull(cloudPrefs.getString("token_enc", null))
        rule.onNodeWithText("Backing up and asking a technician need a free account.").assertExists()
    }

    @Test fun makersFromTheCloudAppearInTheTechnicalView() {
        launchApp()
        // The BSSID passed here is the one whose maker name the test then waits for.
        openResults("F0:9F:C2:AA:00:01")
        click("Show technical details")
        waitFor("Ubiquiti")
        val cache = File(ctx.filesDir, "makers.json")
        // The maker cache is written to makers.json with the BSSID in lower case, so the check
        // looks for the lowered form.
        rule.waitUntil(10_000) { cache.exists() && cache.readText().contains("\"f0:9f:c2:aa:00:01\"") }
    }

    @Test fun locateNeedsASessionAndKeepsPositionsAndMakers() {
        launchApp()
        // One NR cell, one Wi-Fi address and one LTE cell; the c: and w: prefixes follow the key
        // layout that cellKey builds.
        val keys = listOf("c:nr:310-260-7-4242", "w:f0:9f:c2:11:22:33", "c:lte:310-26-1234-1")
        runBlocking { Outside.locate(ctx, keys) }
        // Without a session, locate records nothing.
        assertFalse(Outside.found.containsKey(keys[0]))
        click("Settings"); click("Sign in or create account")
        createAccount()
        runBlocking { Outside.locate(ctx, keys) }
        // Each located key gets a line naming the source and radius; the LTE key gets none because
        // no position came back for it.
        assertEquals("location from cell towers (within about 2.5 km)", Outside.sourceLine(keys[0]))
        assertEquals("location from wigle (within about 60 m)", Outside.sourceLine(keys[1]))
        assertNull(Outside.sourceLine(keys[2]))
        // maker takes the upper-case BSSID, and its answer was filled in by the same locate call.
        assertEquals("Ubiquiti", Outside.maker("F0:9F:C2:11:22:33"))
    }

    @Test fun footprintsComeBackAsLonLatRings() {
        launchApp()
        // footprints returns rings of [lon, lat] pairs, so index 0 is longitude: the first point
        // lies near -69.9, 43.9.
        val rings = runBlocking { Outside.footprints(43.9, -69.9) }
        assertTrue(rings.isNotEmpty())
        val first = rings.first()
        assertEquals(-69.9, first[0][0], 0.01)
        assertEquals(43.9, first[0][1], 0.01)
        // areaSqm of the first ring must be 240 m² to within 10.
        assertEquals(240.0, Outside.areaSqm(first), 10.0)
    }
}
