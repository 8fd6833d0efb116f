package net.cydaria.sentinel

import android.content.Context
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import stubs.Stubs

val ctx: Context get() = ApplicationProvider.getApplicationContext()

/** Starts the stand-ins, then opens the app as its launcher would; onboarded skips the introduction. */
fun launchApp(onboarded: Boolean = true): ActivityScenario<MainActivity> {
    Stubs.start()
    // FileProvider keeps the first test's files folder for later ones; each test has its own.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    if (onboarded) ctx.getSharedPreferences("sentinel2", Context.MODE_PRIVATE).edit().putBoolean("onboarded", true).commit()
    return ActivityScenario.launch(MainActivity::class.java)
}
