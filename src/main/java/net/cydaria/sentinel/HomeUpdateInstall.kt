/*
 * Installs a given update, showing a download message in busy until Updater.install returns, then
 * leaving its returned text there.
 */
package net.cydaria.sentinel

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Downloads and installs the update offered on Home, reporting progress in busy.
class HomeUpdateInstall(private val ctx: Context, private val u: JSONObject, private val busy: MutableState<String>) {
    suspend fun run() {
        busy.value = "Downloading update..."
        busy.value = Updater.install(ctx, u)
    }
}
