/*
 * On dispose, lets the screen turn off again by clearing keepScreenOn on the view.
 */
package net.cydaria.sentinel

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

class KeepScreenOnDisposable(private val view: View) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}
