/*
 * Wraps a Context, a flag, a Survey, three numeric arrays, a boolean array and four Compose states
 * into a callable with the shape a DisposableEffect block needs; every call hands all of them to
 * disposableEffectLambda15, which builds the effect's disposal result.
 */
package net.cydaria.sentinel

// D8/R8 desugaring: synthetic class for lambda method references.
// Bridges a (Scope -> Result) functional interface to a file-level function.
class SurveyScreensExternalSyntheticLambda15(
    val f0: android.content.Context,
    val f1: Boolean,
    val f2: Survey,
    val f3: FloatArray,
    val f4: FloatArray,
    val f5: DoubleArray,
    val f6: BooleanArray,
    val f7: androidx.compose.runtime.MutableState<*>,
    val f8: androidx.compose.runtime.MutableState<*>,
    val f9: androidx.compose.runtime.MutableState<*>,
    val f10: androidx.compose.runtime.MutableIntState
) : (androidx.compose.runtime.DisposableEffectScope) -> androidx.compose.runtime.DisposableEffectResult {
    /**
     * The effect scope goes last, after the eleven captured values, so this order must match
     * disposableEffectLambda15's parameter list exactly.
     */
    override fun invoke(p0: androidx.compose.runtime.DisposableEffectScope): androidx.compose.runtime.DisposableEffectResult =
        net.cydaria.sentinel.disposableEffectLambda15(
            f0, f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, p0
        )
}
