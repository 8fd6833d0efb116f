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
    fixLatLng: FloatArray,
    roverFixInput: FloatArray,
    baseLla: DoubleArray,
    pendingMarker: BooleanArray,
    lastFixTime: MutableState<Long>,
    fixAccuracyMeters: MutableState<Float?>,
    hasFineOnly: MutableState<Boolean>,
    satelliteCount: MutableIntState
) = DisposableEffect(activity, active, effect = SurveyScreensExternalSyntheticLambda15(activity, active, survey,
    fixLatLng, roverFixInput, baseLla, pendingMarker, lastFixTime, fixAccuracyMeters, hasFineOnly, satelliteCount))

/** The effect body: registers the listener and returns its removal as the dispose action. */
@Suppress("MissingPermission", "UNCHECKED_CAST")
internal fun disposableEffectLambda15(
    activity: Context, active: Boolean, survey: Survey, fixLatLng: FloatArray, roverFixInput: FloatArray,
    baseLla: DoubleArray, pendingMarker: BooleanArray, lastFixTime: MutableState<*>,
    fixAccuracyMeters: MutableState<*>, hasFineOnly: MutableState<*>, satelliteCount: MutableIntState,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val listener = SurveyGpsListener(
        survey, fixLatLng, roverFixInput, baseLla, pendingMarker, fixAccuracyMeters as MutableState<Float?>,
        lastFixTime as MutableState<Long>, hasFineOnly as MutableState<Boolean>, satelliteCount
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
    baseLla: DoubleArray?,
    fixLatLng: FloatArray,
    roverFixInput: FloatArray,
    survey: Survey,
    pendingMarker: BooleanArray,
    lastFixTime: MutableState<Long>,
    mapTapNudge: MutableIntState,
    tapTiltX: Float,
    tapTiltY: Float,
) {
    // A fix taken at 10000 ms is still fresh for a tap at 17999 ms but not at 18000 ms.
    val fixFresh = System.currentTimeMillis() - lastFixTime.value < 8000L
    if (baseLla != null && !fixLatLng[0].isNaN() && fixFresh) {
        // The offset uses the unclamped tap, for example 0.6 minus 0.25 gives 0.35.
        roverFixInput[0] = tapTiltX - fixLatLng[0]
        roverFixInput[1] = tapTiltY - fixLatLng[1]
    }
    survey.taps.add(Tap(
        x = tapTiltX.coerceIn(0f, 1f),
        y = tapTiltY.coerceIn(0f, 1f),
        t = System.currentTimeMillis(),
        brk = pendingMarker[0]
    ))
    // Only the first tap after pendingMarker is set starts a new segment.
    pendingMarker[0] = false
    mapTapNudge.intValue = mapTapNudge.intValue + 1
}

/** SurveyScreensExternalSyntheticLambda21's target: onSurveyTap with the tap's two fractions. */
@Suppress("UNCHECKED_CAST")
internal fun pairLambda21(
    baseLla: DoubleArray?, fixLatLng: FloatArray, roverFixInput: FloatArray, survey: Survey,
    pendingMarker: BooleanArray, lastFixTime: MutableState<*>, mapTapNudge: MutableIntState, x: Float, y: Float,
) = onSurveyTap(baseLla, fixLatLng, roverFixInput, survey, pendingMarker, lastFixTime as MutableState<Long>, mapTapNudge, x, y)
