package net.cydaria.sentinel

/**
 * A point on the survey plan, normalized to 0..1 on both axes, taken at time t
 * (epoch millis). auto = placed from a location fix rather than by hand.
 * brk = this point starts a new track segment and is not joined to the one before.
 */
data class Tap(val x: Float, val y: Float, val t: Long, val auto: Boolean = false, val brk: Boolean = false)
