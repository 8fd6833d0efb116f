package net.cydaria.sentinel

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import stubs.Stubs
import kotlin.coroutines.AbstractCoroutineContextKey
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.test.TestDispatcher
import kotlinx.coroutines.test.UnconfinedTestDispatcher

/**
 * The dispatcher of the app's coroutines under test, which the compose rule otherwise resumes on
 * whichever thread wakes them: a coroutine back from withContext(Dispatchers.IO) then went on
 * composing on the IO thread, alongside the main thread, which could lose a state change or meet
 * the test's own semantics reads. This one keeps them on the main thread, as the app's own
 * dispatcher does: on it they go on at once, as before; from another thread they are posted to
 * the main looper. TestDispatcher's constructor is internal to its library, hence the suppression.
 */
@OptIn(ExperimentalStdlibApi::class)
@Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
private class MainThread : TestDispatcher() {
    /** The rule's own coroutines (its test scope and frame clock) run here, as before. */
    private val unconfined = UnconfinedTestDispatcher()
    private val main = Handler(Looper.getMainLooper())
    override val scheduler = unconfined.scheduler

    /** The app's coroutines are the ones with a frame clock. */
    private fun app(context: CoroutineContext) = context[MonotonicFrameClock] != null
    override fun isDispatchNeeded(context: CoroutineContext) = app(context)
    override fun dispatch(context: CoroutineContext, block: Runnable) = when {
        !app(context) -> unconfined.dispatch(context, block)
        Looper.myLooper() == Looper.getMainLooper() -> block.run()
        else -> { main.post(block); Unit }
    }

    /** Gives its place to the rule's interceptor, which wraps it, so that withContext still changes dispatcher. */
    override fun minusKey(key: CoroutineContext.Key<*>) =
        if (key is AbstractCoroutineContextKey<*, *>) EmptyCoroutineContext else super.minusKey(key)
}

val ctx: Context get() = ApplicationProvider.getApplicationContext()

private val opened = ArrayList<ActivityScenario<MainActivity>>()

private fun closeAll() {
    opened.forEach { runCatching { it.close() } }
    opened.clear()
}

/** The compose rule of every test; it also closes the activities the test opened, whose compose
 *  roots would otherwise keep later tests from idling. */
@OptIn(ExperimentalTestApi::class)
fun appRule(): ComposeTestRule = createEmptyComposeRule(MainThread()).let { r ->
    object : ComposeTestRule by r {
        override fun apply(base: Statement, description: Description): Statement = r.apply(object : Statement() {
            override fun evaluate() = try { base.evaluate() } finally { closeAll() }
        }, description)

        /** Runs what MainThread posted for the app while the test waits. */
        override fun waitUntil(timeoutMillis: Long, condition: () -> Boolean) =
            r.waitUntil(timeoutMillis) { shadowOf(Looper.getMainLooper()).idle(); condition() }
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
