/*
 * On dispose, detaches the shared MapView and clears the slot, so listeners holding mapRef stop
 * animating it.
 */
package net.cydaria.sentinel

import androidx.compose.runtime.DisposableEffectResult
import org.osmdroid.views.MapView

class MapViewDisposable(private val mapRef: Array<MapView?>) : DisposableEffectResult {
    override fun dispose() {
        mapRef[0]?.onDetach()
        mapRef[0] = null
    }
}
