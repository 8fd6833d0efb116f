/*
 * Receives events from every registered sensor and keeps one 3x3 rotation matrix that either the
 * rotation-vector path or the accelerometer+magnetometer path fills before publish reads it.
 * publish converts the matrix to a true, wrapped azimuth and writes it into the MutableState
 * shared with rememberHeading.
 */
package net.cydaria.sentinel

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.runtime.MutableState
import kotlin.math.abs

/** Feeds the rotation-vector (or accelerometer+magnetometer) sensor readings
 *  into [heading]; failures in the rotation-vector path are swallowed.
 *
 *  The vector is truncated to 4 components before use, since
 *  getRotationMatrixFromVector is only given the quaternion part. The
 *  accelerometer+magnetometer fusion is used only until a rotation vector
 *  has been seen. */
class CompassListener(
    private val declination: Float,
    private val heading: MutableState<Float?>,
) : SensorEventListener {
    /**
     * Latest readings, cloned so later events cannot change them in place.
     */
    private var magneticField: FloatArray? = null
    private var gravity: FloatArray? = null
    /**
     * Once true, the fusion branch at the end of onSensorChanged never runs again.
     */
    private var rotationSeen = false
    private val rotation = FloatArray(9)
    private val orientation = FloatArray(3)

    private fun publish() {
        SensorManager.getOrientation(rotation, orientation)
        // Skips a degenerate matrix rather than publishing NaN.
        if (orientation[0].isNaN()) return
        // The azimuth is magnetic; +declination turns it into a true bearing.
        val azimuth = ((Math.toDegrees(orientation[0].toDouble()).toFloat() + declination) % 360 + 360) % 360
        // Only swap the published value across a real 2° arc so sensor jitter
        // doesn't recompose at sensor rate.
        val current = heading.value
        // Shortest signed arc across north: current 359, new 1 → (1-359+540)%360-180 = 2,
        // published; current 10, new 11 → 1, skipped.
        if (current == null || abs(((azimuth - current + 540) % 360) - 180) >= 2) heading.value = azimuth
    }

    override fun onSensorChanged(event: SensorEvent) {
        // A null sensor falls into the rotation-vector branch.
        when (event.sensor?.type) {
            Sensor.TYPE_ACCELEROMETER -> gravity = event.values.clone()
            Sensor.TYPE_MAGNETIC_FIELD -> magneticField = event.values.clone()
            else -> {
                runCatching {
                    val v = if (event.values.size > 4) event.values.copyOf(4) else event.values
                    SensorManager.getRotationMatrixFromVector(rotation, v)
                    rotationSeen = true
                    publish()
                }
            }
        }
        val g = gravity
        val m = magneticField
        // getRotationMatrix returns false for unusable gravity/magnetic pairs, in which case
        // nothing is published.
        if (!rotationSeen && g != null && m != null &&
            SensorManager.getRotationMatrix(rotation, null, g, m)
        ) publish()
    }

    /**
     * Accuracy changes are ignored; headings are published regardless of calibration state.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
}
