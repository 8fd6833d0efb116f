/*
 * Holds arrays, a Survey and two states for a two-float callback, which has the same type as the
 * onTap parameter of detectPlanTaps.
 */
package net.cydaria.sentinel

// Bridges a (Float, Float) -> Unit functional interface to a file-level function.
class SurveyTapHandler(
    val geo: DoubleArray?,
    val raw: FloatArray,
    val fixOffset: FloatArray,
    val survey: Survey,
    val pendingBreak: BooleanArray,
    val gpsAt: androidx.compose.runtime.MutableState<Long>,
    val undoAge: androidx.compose.runtime.MutableIntState
) : (Float, Float) -> Unit {
    /**
     * The two floats come after the seven captured values when forwarded to tapSurvey.
     */
    override fun invoke(x: Float, y: Float) =
        net.cydaria.sentinel.tapSurvey(
            geo, raw, fixOffset, survey, pendingBreak, gpsAt, undoAge, x, y
        )
}
