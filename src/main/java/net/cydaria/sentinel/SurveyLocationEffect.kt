/*
 * Wraps a Context, a flag, a Survey, three numeric arrays, a boolean array and four Compose states
 * into a callable with the shape a DisposableEffect block needs; every call hands all of them to
 * locationEffect, which builds the effect's disposal result.
 */
package net.cydaria.sentinel

// Bridges a (Scope -> Result) functional interface to a file-level function.
class SurveyLocationEffect(
    val activity: android.content.Context,
    val active: Boolean,
    val survey: Survey,
    val raw: FloatArray,
    val fixOffset: FloatArray,
    val geo: DoubleArray,
    val pendingBreak: BooleanArray,
    val gpsAt: androidx.compose.runtime.MutableState<Long>,
    val gpsAcc: androidx.compose.runtime.MutableState<Float?>,
    val gpsOutside: androidx.compose.runtime.MutableState<Boolean>,
    val autoCount: androidx.compose.runtime.MutableIntState
) : (androidx.compose.runtime.DisposableEffectScope) -> androidx.compose.runtime.DisposableEffectResult {
    /**
     * The effect scope goes last, after the eleven captured values, so this order must match
     * locationEffect's parameter list exactly.
     */
    override fun invoke(scope: androidx.compose.runtime.DisposableEffectScope): androidx.compose.runtime.DisposableEffectResult =
        net.cydaria.sentinel.locationEffect(
            activity, active, survey, raw, fixOffset, geo, pendingBreak, gpsAt, gpsAcc, gpsOutside, autoCount, scope
        )
}
