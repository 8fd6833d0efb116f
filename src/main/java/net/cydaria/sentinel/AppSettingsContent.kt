/*
 * Wraps Settings as a callable composable; its first callback opens Account with Settings passed
 * along, the second opens Onboard.
 */
package net.cydaria.sentinel

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Settings content shown by App.
class AppSettingsContent(
    private val scr: MutableState<Scr>,
) {
    @Composable
    operator fun invoke() {
        Settings(
            { scr.value = Scr.Account(Scr.Settings) },
            { scr.value = Scr.Onboard },
        )
    }
}
