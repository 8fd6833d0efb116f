/*
 * On dispose, unregisters the drive listener from the LocationManager so fixes stop being
 * recorded.
 */
package net.cydaria.sentinel

import android.location.LocationManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class LocationUpdatesDisposable(
    private val scope: DisposableEffectScope,
    private val lm: LocationManager,
    private val listener: DriveLocationListener
) : DisposableEffectResult {
    override fun dispose() {
        // Any failure from removeUpdates is ignored, so disposal never throws.
        try {
            lm.removeUpdates(listener)
        } catch (_: Throwable) {
        }
    }
}
