/*
 * Clears the view's keep-screen-on flag when the effect is disposed, so the display can sleep
 * again.
 */
package net.cydaria.sentinel

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

/** Turns keep-screen-on off for [view] when disposed. */
class KeepScreenOnDisposable(private val view: View) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}
