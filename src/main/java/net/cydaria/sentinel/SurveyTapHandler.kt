/*
 * Holds arrays, a Survey and two states for a two-float callback, which has the same type as the
 * onTap parameter of detectPlanTaps.
 */
package net.cydaria.sentinel

// D8/R8 desugaring: synthetic class for lambda method references.
// Bridges a (Float, Float) -> Unit functional interface to a file-level function.
class SurveyScreensExternalSyntheticLambda21(
    val f0: DoubleArray?,
    val f1: FloatArray,
    val f2: FloatArray,
    val f3: Survey,
    val f4: BooleanArray,
    val f5: androidx.compose.runtime.MutableState<*>,
    val f6: androidx.compose.runtime.MutableIntState
) : (Float, Float) -> Unit {
    /**
     * The two floats come after the seven captured values when forwarded to pairLambda21.
     */
    override fun invoke(p0: Float, p1: Float) =
        net.cydaria.sentinel.pairLambda21(
            f0, f1, f2, f3, f4, f5, f6, p0, p1
        )
}
