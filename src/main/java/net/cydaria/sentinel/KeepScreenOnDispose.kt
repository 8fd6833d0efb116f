/*
 * Compose dispose hook that clears the view's keep-screen-on flag when the effect leaves
 * composition.
 */
package net.cydaria.sentinel

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

/**
 * Release the screen-on hold on dispose.
 */
internal class KeepScreenOnDispose(private val view: View) : DisposableEffectResult {
                        override fun dispose() {
                            view.keepScreenOn = false
                        }
                    }
