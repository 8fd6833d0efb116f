/*
 * Summarizes a row-major w-by-h grid of signal readings, NaN where there is none, into coverage,
 * the share of good cells, the weakest cell and its position, and a grade; every value is computed
 * once at construction.
 */
package net.cydaria.sentinel

import kotlin.math.roundToInt

// The heat grid (dBm per cell; NaN = no reading) + everything derived from it:
// coverage stats, weakest spot, and the overall grade.
class Heat(val w: Int, val h: Int, val v: FloatArray) {
    val covered = v.count { !it.isNaN() }
    val coverage = covered.toFloat() / v.size
    /**
     * Good means at least -67 dBm; for example, 8 of 10 covered cells at or above that gives 0.8,
     * which is grade B.
     */
    val goodShare = if (covered == 0) 0f else v.count { !it.isNaN() && it >= -67f }.toFloat() / covered
    val weakest = v.filter { !it.isNaN() }.minOrNull()?.roundToInt() ?: 0

    // Weakest covered cell, -1 if none
    private val weakIdx = v.indices.filter { !v[it].isNaN() }.minByOrNull { v[it] } ?: -1
    /**
     * Cell centres as fractions of width and height: with w=4 and h=3, index 6 is column 2, row 1,
     * giving 0.625 and 0.5; with no readings, the centre is used.
     */
    val weakX = if (weakIdx < 0) 0.5f else (weakIdx % w + 0.5f) / w
    val weakY = if (weakIdx < 0) 0.5f else (weakIdx / w + 0.5f) / h
    val grade = if (covered == 0) "-" else when {
        goodShare >= 0.9f -> "A"
        goodShare >= 0.75f -> "B"
        goodShare >= 0.55f -> "C"
        goodShare >= 0.35f -> "D"
        else -> "F"
    }
    val gradeWord = when (grade) {
        "A" -> "Excellent"
        "B" -> "Mostly good"
        "C" -> "Mixed"
        "D" -> "Mostly weak"
        "F" -> "Poor"
        else -> "Not enough data"
    }

    // Where the weakest spot sits, in plain words ("the top left of the plan")
    fun weakWhere(): String {
        val horiz = when { weakX < 0.34f -> "left"; weakX > 0.66f -> "right"; else -> "middle" }
        val vert = when { weakY < 0.34f -> "top"; weakY > 0.66f -> "bottom"; else -> "middle" }
        return when {
            horiz == "middle" && vert == "middle" -> "the middle of the plan"
            vert == "middle" -> "the $horiz side of the plan"
            horiz == "middle" -> "the $vert of the plan"
            else -> "the $vert $horiz of the plan"
        }
    }
}
