/*
 * Turns each location fix into a drive point holding position, cell dBm and, when a Wi-Fi scan is
 * recent, the best Wi-Fi reading, then updates the shared Compose state and recenters the map.
 */
package net.cydaria.sentinel

import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

class DriveLocationListener(
    private val mon: WifiMonitor,
    private val mapRef: Array<MapView?>,
    private val gps: MutableState<Boolean>,
    private val drive: MutableState<Drive?>,
    private val cell: MutableState<CellNow?>,
    private val wifiBest: MutableState<Int?>,
    private val count: MutableIntState
) : LocationListener {
    override fun onLocationChanged(loc: Location) {
        gps.value = true
        // Any fix marks GPS as working, but a point is only recorded while a drive exists.
        val d = drive.value ?: return
        // A Wi-Fi value more than 40 s older than the last scan is stored as null rather than
        // reused.
        val freshWifi = System.currentTimeMillis() - mon.lastScan < 40_000
        d.pts += DrivePt(
            loc.latitude, loc.longitude, System.currentTimeMillis(),
            cell.value?.dbm,
            if (freshWifi) wifiBest.value else null
        )
        // Copies the list size into Compose state so cards that read count recompose.
        count.intValue = d.pts.size
        // Follow the current position on the map
        mapRef[0]?.controller?.animateTo(GeoPoint(loc.latitude, loc.longitude))
    }

    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}
}
