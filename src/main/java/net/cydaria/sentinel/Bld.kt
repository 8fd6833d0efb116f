package net.cydaria.sentinel

/** A building footprint with its area and address. */
data class Bld(val ring: List<DoubleArray>, val sqm: Double, val addr: String)
