package net.cydaria.sentinel

// One drive point: GPS location, time, the cell signal (dBm) and the best Wi-Fi reading, if known
data class DrivePt(val lat: Double, val lon: Double, val t: Long, val cell: Int?, val wifi: Int?)
