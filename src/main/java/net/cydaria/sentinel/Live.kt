package net.cydaria.sentinel

// Live Wi-Fi snapshot
data class Live(
    val connected: Boolean,
    val ssid: String,
    val bssid: String, // MAC address as colon-separated hex pairs
    val rssi: Int, // dBm, usually -30 (good) to -90 (bad)
    val freq: Int, // In MHz i.e. 2400, 2412, 5180, etc.
    val linkMbps: Int
)
