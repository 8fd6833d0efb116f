/*
 * Compose dispose hook that stops the LocationManager from delivering updates to the given
 * listener.
 */
package net.cydaria.sentinel

import android.location.LocationListener
import android.location.LocationManager
import androidx.compose.runtime.DisposableEffectResult

/**
 * Unregister the GPS auto-tap listener on dispose.
 */
internal class RemoveLocationUpdates(
    private val lm: LocationManager,
    private val listener: LocationListener,
) : DisposableEffectResult {
                            override fun dispose() {
                                // runCatching keeps an exception from removeUpdates from escaping
                                // dispose.
                                runCatching { lm.removeUpdates(listener) }
                            }
                        }
