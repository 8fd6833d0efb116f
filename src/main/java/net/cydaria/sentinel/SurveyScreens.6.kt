/*
 * Connects a survey screen to device location and to taps on the map. A composable effect
 * registers one SurveyLocationListener with the fused and GPS providers while active, passing it
 * the shared arrays and state holders. The tap handler reads those same arrays and the last fix
 * time to record each tap.
 */
package net.cydaria.sentinel

import android.content.Context
import android.location.LocationManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlin.ranges.coerceIn

/**
 * The effect restarts whenever activity or active changes, and onDispose unregisters the old
 * listener first. When inactive, a listener is built but never registered.
 */
@Suppress("MissingPermission")
@Composable
private fun createLocationEffect(
    activity: Context,
    active: Boolean,
    survey: Survey,
    fixLatLng: FloatArray,
    roverFixInput: FloatArray,
    baseLla: DoubleArray?,
    pendingMarker: BooleanArray,
    lastFixTime: MutableState<Long>,
    fixAccuracyMeters: MutableState<Float?>,
    hasFineOnly: MutableState<Boolean>,
    satelliteCount: MutableIntState
) = DisposableEffect(activity, active) {
    val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val listener = SurveyLocationListener(
        survey, fixLatLng, roverFixInput, baseLla, pendingMarker,
        lastFixTime, fixAccuracyMeters, hasFineOnly, satelliteCount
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
    onDispose {
        // One call removes the listener from both providers.
        locationManager.removeUpdates(listener)
    }
}

// Records a tap on the survey; with a fresh fix, also stores the offset between tap and fix.
@Suppress("ComplexCondition", "LongParameterList")
private fun onSurveyTap(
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
        screenX = tapTiltX.coerceIn(0f, 1f),
        screenY = tapTiltY.coerceIn(0f, 1f),
        timestamp = System.currentTimeMillis(),
        isNewMarker = pendingMarker[0]
    ))
    // Only the first tap after pendingMarker is set is marked as a new marker.
    pendingMarker[0] = false
    mapTapNudge.intValue = mapTapNudge.intValue + 1
}
