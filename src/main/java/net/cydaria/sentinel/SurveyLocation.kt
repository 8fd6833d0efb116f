/*
 * Connects a survey screen to device location and to taps on the map. A composable effect
 * registers one SurveyGpsListener with the fused and GPS providers while active, passing it
 * the shared arrays and state holders. The tap handler reads those same arrays and the last fix
 * time to record each tap.
 */
package net.cydaria.sentinel

import android.content.Context
import android.location.LocationManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlin.ranges.coerceIn

/**
 * The effect restarts whenever activity or active changes, and onDispose unregisters the old
 * listener first. When inactive, a listener is built but never registered.
 */
@Composable
internal fun createLocationEffect(
    activity: Context,
    active: Boolean,
    survey: Survey,
    raw: FloatArray,
    fixOffset: FloatArray,
    geo: DoubleArray,
    pendingBreak: BooleanArray,
    gpsAt: MutableState<Long>,
    gpsAcc: MutableState<Float?>,
    gpsOutside: MutableState<Boolean>,
    autoCount: MutableIntState
) = DisposableEffect(activity, active, effect = SurveyLocationEffect(activity, active, survey,
    raw, fixOffset, geo, pendingBreak, gpsAt, gpsAcc, gpsOutside, autoCount))

/** The effect body: registers the listener and returns its removal as the dispose action. */
@Suppress("MissingPermission")
internal fun locationEffect(
    activity: Context, active: Boolean, survey: Survey, raw: FloatArray, fixOffset: FloatArray,
    geo: DoubleArray, pendingBreak: BooleanArray, gpsAt: MutableState<Long>,
    gpsAcc: MutableState<Float?>, gpsOutside: MutableState<Boolean>, autoCount: MutableIntState,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val listener = SurveyGpsListener(
        survey, raw, fixOffset, geo, pendingBreak, gpsAcc,
        gpsAt, gpsOutside, autoCount
    )
    if (active) {
        // Try the fused provider first
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S
            && locationManager.allProviders.contains(LocationManager.FUSED_PROVIDER)) {
            // runCatching swallows any exception here, so a failed fused request still lets the
            // GPS request run; both providers feed the same listener.
            runCatching {
                val req = android.location.LocationRequest.Builder(1000L)
                    .setQuality(android.location.LocationRequest.QUALITY_HIGH_ACCURACY)
                    .setMinUpdateIntervalMillis(500).build()
                locationManager.requestLocationUpdates(
                    LocationManager.FUSED_PROVIDER, req, activity.mainExecutor, listener)
            }
        }
        // Also request raw GPS updates
        runCatching {
            // A minimum distance of 0 means fixes arrive about every 1000 ms even when standing
            // still, delivered on the main thread.
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, 1000, 0f, listener, android.os.Looper.getMainLooper())
        }
    }
    // One call removes the listener from both providers.
    return RemoveLocationUpdates(locationManager, listener)
}

// Records a tap on the survey; with a fresh fix, also stores the offset between tap and fix.
@Suppress("ComplexCondition", "LongParameterList")
internal fun onSurveyTap(
    geo: DoubleArray?,
    raw: FloatArray,
    fixOffset: FloatArray,
    survey: Survey,
    pendingBreak: BooleanArray,
    gpsAt: MutableState<Long>,
    undoAge: MutableIntState,
    x: Float,
    y: Float,
) {
    // A fix taken at 10000 ms is still fresh for a tap at 17999 ms but not at 18000 ms.
    val fixFresh = System.currentTimeMillis() - gpsAt.value < 8000L
    if (geo != null && !raw[0].isNaN() && fixFresh) {
        // The offset uses the unclamped tap, for example 0.6 minus 0.25 gives 0.35.
        fixOffset[0] = x - raw[0]
        fixOffset[1] = y - raw[1]
    }
    survey.taps.add(Tap(
        x = x.coerceIn(0f, 1f),
        y = y.coerceIn(0f, 1f),
        t = System.currentTimeMillis(),
        brk = pendingBreak[0]
    ))
    // Only the first tap after pendingBreak is set starts a new segment.
    pendingBreak[0] = false
    undoAge.intValue = undoAge.intValue + 1
}

/** SurveyTapHandler's target: onSurveyTap with the tap's two fractions. */
internal fun tapSurvey(
    geo: DoubleArray?, raw: FloatArray, fixOffset: FloatArray, survey: Survey,
    pendingBreak: BooleanArray, gpsAt: MutableState<Long>, undoAge: MutableIntState, x: Float, y: Float,
) = onSurveyTap(geo, raw, fixOffset, survey, pendingBreak, gpsAt, undoAge, x, y)
