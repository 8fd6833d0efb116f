/*
 * Runs a check-then-install flow in a coroutine, writing each stage's status text into msg so a
 * screen can show it.
 */
package net.cydaria.sentinel

import android.content.Context
import androidx.compose.runtime.MutableState

// Checks for an update, then installs it if a newer build exists.
class SettingsUpdateCheck(private val ctx: Context, private val msg: MutableState<String>) {
    suspend fun run() {
        msg.value = "Checking..."
        val u = Updater.check()
        msg.value = if (u == null) "You have the latest version." else "Downloading ${u.optString("version")}..."
        // A null check result stops here, leaving the up-to-date message as the final state.
        if (u != null) msg.value = Updater.install(ctx, u)
    }
}
