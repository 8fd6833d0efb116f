/*
 * Checks the app's outer frame through the UI: the first-run introduction and the onboarded flag,
 * and the Settings switches with their stored values in the sentinel2 preferences. It also checks
 * that each Home card opens its screen and Back returns, and that the location permission request
 * is answered. A fixed 400 by 800 dp screen keeps card positions stable for scrolling and
 * clicking. Each launch sits inside use, so the activity is closed before the next launch reads
 * only what was saved.
 */
package net.cydaria.sentinel

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The frame (issue 2): introduction, Home and its cards, Settings. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class FrameTest {
    @get:Rule val rule = appRule()

    /**
     * Read fresh on each access, so it shows what the app has committed.
     */
    private val prefs get() = ctx.getSharedPreferences("sentinel2", Context.MODE_PRIVATE)

    private fun click(text: String) { rule.onNodeWithText(text).performScrollTo().performClick(); rule.waitForIdle() }

    private fun back(app: ActivityScenario<MainActivity>) {
        // Goes through the dispatcher, the same path the system back key takes.
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    @Test fun firstRunShowsTheIntroductionThenHomeAndARestartGoesStraightHome() {
        launchApp(onboarded = false).use {
            rule.onNodeWithText("Welcome to Sentinel").assertExists()
            rule.onNodeWithText("Signal meter").assertDoesNotExist()
            click("Get started")
            rule.onNodeWithText("Signal meter").assertExists()
            assertTrue(prefs.getBoolean("onboarded", false))
        }
        // Although onboarded = false is passed again, the flag written by Get started keeps the
        // introduction away.
        launchApp(onboarded = false).use {
            rule.onNodeWithText("Get started").assertDoesNotExist()
            rule.onNodeWithText("Map my Wi-Fi").assertExists()
        }
    }

    @Test fun settingsSwitchTheThemeAndTechnicalDetailsAndTheyPersist() {
        launchApp().use { app ->
            click("Settings")
            rule.onNodeWithText("Version 2.0.36").assertExists()
            // Dark starts on and technical details off, so one click each flips them, and Prefs
            // reflects the change at once.
            click("Dark theme")
            click("Technical details")
            assertFalse(Prefs.dark)
            assertTrue(Prefs.tech)
            back(app)
            rule.onNodeWithText("Signal meter").assertExists()
        }
        // Once the activity is closed, both values are read from disk under the keys dark and
        // tech.
        assertFalse(prefs.getBoolean("dark", true))
        assertTrue(prefs.getBoolean("tech", false))
        launchApp().use {
            assertFalse(Prefs.dark)
            assertTrue(Prefs.tech)
            click("Settings")
            click("Dark theme")
            assertTrue(prefs.getBoolean("dark", false))
            // The introduction can be shown again, and leads back Home.
            click("Show the introduction again")
            click("Get started")
            rule.onNodeWithText("Drive mode").assertExists()
        }
    }

    @Test fun eachHomeCardOpensItsScreen() {
        // A saved survey makes Home offer Continue, which is used after the loop.
        Store.save(ctx, Survey("s1", "Kitchen walk", System.currentTimeMillis(), null, 0.8f, "Home"))
        launchApp().use { app ->
            listOf(
                "Map my Wi-Fi" to "First, what should the map be drawn on?",
                "Signal meter" to "Last minute",
                "Speed check" to "Test server",
                "Drive mode" to "Drive mode needs location access to place readings on the map.",
                "Surveys" to "No drives yet.",
                "Settings" to "Show the introduction again",
            ).forEach { (card, shows) ->
                click(card)
                // Each screen's text must appear, then vanish after Back, proving that Back
                // returns Home.
                rule.onNodeWithText(shows).assertExists()
                back(app)
                rule.onNodeWithText(shows).assertDoesNotExist()
            }
            click("Continue")
            rule.onNodeWithText("Tap twice to start the map").assertExists()
        }
    }

    @Test fun allowLocationAsksAndHomeFollowsTheAnswer() {
        launchApp().use { app ->
            click("Allow location")
            app.onActivity { a ->
                val asked = shadowOf(a).lastRequestedPermission
                assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in asked.requestedPermissions)
                // Answers the activity's own request with every permission granted, as the system
                // dialog would.
                a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
            }
            rule.waitForIdle()
            // Once location is granted, Home no longer offers the button.
            rule.onNodeWithText("Allow location").assertDoesNotExist()
        }
    }
}
