package net.cydaria.sentinel

// One scan: a timestamp and all nets seen at that moment.
data class ScanSnap(val t: Long, val nets: List<Net>)
