package net.cydaria.sentinel

import android.content.Context
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.runner.Description
import org.junit.runners.model.Statement
import stubs.Stubs
import kotlin.coroutines.ContinuationInterceptor

val ctx: Context get() = ApplicationProvider.getApplicationContext()

private val opened = ArrayList<ActivityScenario<MainActivity>>()

private fun closeAll() {
    opened.forEach { runCatching { it.close() } }
    opened.clear()
}

/** The compose rule of every test; it also closes the activities the test opened, whose compose
 *  roots would otherwise keep later tests from idling. */
fun appRule(): ComposeTestRule = createEmptyComposeRule().let { r ->
    object : ComposeTestRule by r {
        override fun apply(base: Statement, description: Description): Statement = r.apply(object : Statement() {
            override fun evaluate() = try { base.evaluate() } finally { closeAll() }
        }, description)
    }
}

/** Closes what is still open (a restart), starts the stand-ins, then opens the app as its launcher would; onboarded skips the introduction. */
fun launchApp(onboarded: Boolean = true): ActivityScenario<MainActivity> {
    closeAll()
    // Robolectric empties the main looper between tests. A dispatch that a background thread handed
    // Compose's main dispatcher just then is lost with it, and the dispatcher, still waiting for it,
    // never runs the snapshot applier again; running its callback once starts it anew.
    (AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback").apply { isAccessible = true }
        .get(AndroidUiDispatcher.Main[ContinuationInterceptor]) as Runnable).run()
    Stubs.start()
    // FileProvider keeps the first test's files folder for later ones; each test has its own.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    if (onboarded) ctx.getSharedPreferences("sentinel2", Context.MODE_PRIVATE).edit().putBoolean("onboarded", true).commit()
    return ActivityScenario.launch(MainActivity::class.java).also { opened += it }
}
