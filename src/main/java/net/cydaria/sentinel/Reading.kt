/*
 * Holds two floats and an integer as one immutable value with structural equality.
 */
package net.cydaria.sentinel

data class Reading(val x: Float, val y: Float, val v: Int)
