/*
 * Adapts Home into a callable composable that shares the screen and permission state owned by its
 * caller.
 */
package net.cydaria.sentinel

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Home content shown by App; navigation requests update the current screen.
class AppHomeContent(
    private val monitor: WifiMonitor,
    private val ask: () -> Unit,
    private val granted: MutableState<Boolean>,
    private val scr: MutableState<Scr>,
) {
    @Composable
    operator fun invoke() {
        // Reading granted.value here makes this content recompose when the permission flag
        // changes.
        Home(monitor, granted.value, ask) { scr.value = it }
    }
}
