package net.cydaria.sentinel

// One signal measurement: a timestamp and its RSSI.
data class Sample(val t: Long, val rssi: Int)
