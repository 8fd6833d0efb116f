/*
 * The app's one view of the Wi-Fi radio. While started it reads WifiManager's connection info
 * once a second into live, and turns each scan-results broadcast into nets, strongest first, and
 * lastScan, the time of that scan (0 before the first). All three are Compose state, so the
 * screens that read them recompose.
 */
package net.cydaria.sentinel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat

class WifiMonitor(private val ctx: Context) {
    private val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val handler = Handler(Looper.getMainLooper())

    var live by mutableStateOf(read())
        private set
    var nets by mutableStateOf(emptyList<Net>())
        private set
    var lastScan by mutableLongStateOf(0L)
        private set

    private val tick = object : Runnable {
        override fun run() { live = read(); handler.postDelayed(this, 1000) }
    }

    private val scans = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            nets = wm.scanResults.orEmpty().map {
                Net(it.SSID.orEmpty(), it.BSSID.orEmpty(), it.level, it.frequency, it.channelWidth, it.capabilities.orEmpty())
            }.sortedWith(LevelDescendingComparator())
            lastScan = System.currentTimeMillis()
        }
    }

    fun start() {
        ContextCompat.registerReceiver(ctx, scans, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED)
        handler.post(tick)
    }

    fun stop() {
        handler.removeCallbacks(tick)
        ctx.unregisterReceiver(scans)
    }

    @Suppress("DEPRECATION")
    fun requestScan() { wm.startScan() }

    // A network id of -1 means no network is joined. The SSID comes quoted, or as
    // "<unknown ssid>" when hidden or unknown, which shows as blank.
    @Suppress("DEPRECATION")
    private fun read(): Live {
        val i = wm.connectionInfo
        val ssid = i?.ssid.orEmpty().let { if (it == WifiManager.UNKNOWN_SSID) "" else it.removeSurrounding("\"") }
        return Live(i != null && i.networkId != -1, ssid, i?.bssid.orEmpty(), i?.rssi ?: -127, i?.frequency ?: 0, i?.linkSpeed ?: 0)
    }
}
