/*
 * Initializes Prefs and Cloud, loads OSMDroid settings, then shows the Compose App with a single
 * WifiMonitor, which runs only while the activity is visible: it starts in onStart and stops in
 * onStop.
 */
package net.cydaria.sentinel

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import org.osmdroid.config.Configuration

class MainActivity : ComponentActivity() {
    private lateinit var mon: WifiMonitor
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Prefs.init(this)
        Cloud.init(this)
        mon = WifiMonitor(this)
        // In below line we are configuring OSMDroid Library.
        val conf = Configuration.getInstance()
        // With MODE_PRIVATE, OSMDroid keeps its settings in this app's own "osm"
        // preferences file.
        conf.load(this, getSharedPreferences("osm", Context.MODE_PRIVATE))
        conf.userAgentValue = packageName

        setContent { App(mon) }
    }
    override fun onStart() { super.onStart(); mon.start() }
    override fun onStop() { mon.stop(); super.onStop() }
}
