package net.cydaria.sentinel

// One access point from a scan: level in dBm, freq in MHz, width a channel-width code.
data class Net(val ssid: String, val bssid: String, val level: Int, val freq: Int, val width: Int, val caps: String)
