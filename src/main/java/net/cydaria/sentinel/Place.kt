package net.cydaria.sentinel

// A geocoded address: the matched name and its latitude and longitude.
data class Place(val name: String, val lat: Double, val lon: Double)
