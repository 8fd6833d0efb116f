/*
 * On dispose, lets the screen turn off again by clearing keepScreenOn on the view, so the display
 * can sleep again.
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
