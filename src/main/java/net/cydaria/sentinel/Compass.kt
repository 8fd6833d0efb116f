/*
 * Turns device orientation sensors into a live compass heading and draws it as a collapsible row.
 * rememberHeading registers sensors inside a DisposableEffect and hands them one CompassListener,
 * which writes into remembered state; reading that state makes the caller recompose whenever a new
 * heading is published. The caller passes that heading, along with a shown flag and its setter, to
 * CompassRow, so visibility is kept outside this code. cardinal turns degrees into the eight-point
 * label used by both the on-screen readout and the accessibility text.
 */
package net.cydaria.sentinel

import android.content.Context
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/** Heading in degrees, corrected to true north when a position is given, or null until the first reading. */
@Composable
fun rememberHeading(lat: Double? = null, lon: Double? = null): Float? {
    val context = LocalContext.current
    // Survives recomposition; the listener writes here from sensor callbacks, and reading value
    // below subscribes the caller to those writes.
    val heading = remember { mutableStateOf<Float?>(null) }

    // Keyed on position: a new lat/lon disposes the old registration and registers a fresh
    // listener with a recomputed declination.
    DisposableEffect(lat, lon) {
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager

        // Magnetic north isn't true north; correct by the local declination
        // when we have a position.
        val declination = if (lat != null && lon != null) {
            // Altitude is fixed at sea level and the model uses the current time; declination is
            // in degrees, east positive, and stays 0 without both coordinates.
            GeomagneticField(lat.toFloat(), lon.toFloat(), 0f, System.currentTimeMillis())
                .declination
        } else 0f

        // Falls back to the geomagnetic rotation vector; either may be null on a given device.
        val rotation = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
            ?: sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR)
        // Registered even when a rotation vector exists; the listener stops using
        // accelerometer+magnetometer fusion once a rotation-vector event has arrived.
        val accel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        val mag = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
        // One listener is shared by every sensor, so the single unregisterListener in onDispose
        // releases all of them.
        val listener = CompassListener(declination, heading)
        // Missing sensors are dropped; if none exist nothing is registered and the heading stays
        // null forever.
        listOfNotNull(rotation, accel, mag).forEach {
            sensorManager.registerListener(listener, it, SensorManager.SENSOR_DELAY_UI)
        }
        onDispose { sensorManager.unregisterListener(listener) }
    }

    // Null until the listener publishes its first valid azimuth.
    return heading.value
}

/**
 * Adding 22.5 centres each 45° sector on its point: 350 → 12.5/45 → 0 (N), 100 → 122.5/45 → 2 (E),
 * 337.5 → 0 (N); coerceIn maps negatives such as -100 (→ -1) to N.
 */
fun cardinal(deg: Float): String =
    listOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")[(((deg + 22.5f) % 360) / 45).toInt().coerceIn(0, 7)]

// Collapsed: a "Show compass" link at the end of the row. Expanded: a 44 dp
// canvas-drawn rose (fixed pointer at the top + red-needle north vector that
// turns with the sensor) | stacked readout | "Hide".

@Composable
fun CompassRow(heading: Float?, shown: Boolean, setShown: (Boolean) -> Unit) {
    // Collapsed state: only a right-aligned link, then return so the expanded row is never built.
    if (!shown) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            TextButton(
                onClick = { setShown(true) },
                content = {
                    T("Show compass", 14, C.accent, FontWeight.SemiBold)
                },
            )
        }
        return
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(C.surface)
            .padding(start = 12.dp, top = 4.dp, end = 0.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Canvas(
            modifier = Modifier
                .size(44.dp)
                .semantics {
                    // The canvas has no text of its own, so the heading is exposed to
                    // accessibility services here.
                    contentDescription = heading?.let {
                        "Compass: facing ${cardinal(it)}, ${it.roundToInt()} degrees"
                    } ?: "Compass: waiting for the phone's compass"
                },
        ) {
            val radius = size.width / 2
            val center = Offset(size.width / 2, size.height / 2)

            // Inset by 2 px so the 3 px stroke, centred on the path, stays inside the canvas
            // bounds.
            drawCircle(C.muted, radius = radius - 2f, center = center, style = Stroke(width = 3f))
            // Fixed pointer at the top edge marks the direction the phone faces.
            val pointer = Path().apply {
                // Triangle from the top edge down 12 px, 14 px wide, pointing the way the phone
                // faces.
                moveTo(center.x, 0f)
                lineTo(center.x - 7f, 12f)
                lineTo(center.x + 7f, 12f)
                close()
            }
            drawPath(pointer, color = C.accent)

            if (heading != null) {
                // Compose rotates clockwise for positive degrees, so -heading turns the needle
                // back toward north: at heading 90 (facing east) the north tip swings to the left.
                withTransform({ rotate(degrees = -heading, pivot = center) }) {
                    // Needle tips reach 66% of the radius and each half is 40% of the radius wide
                    // at its base.
                    val needle = radius * 0.66f
                    val halfWidth = radius * 0.2f
                    // North and south triangles share a base through the centre and point in
                    // opposite directions.
                    val north = Path().apply {
                        moveTo(center.x, center.y - needle)
                        lineTo(center.x - halfWidth, center.y)
                        lineTo(center.x + halfWidth, center.y)
                        close()
                    }
                    drawPath(north, color = C.poor)
                    val south = Path().apply {
                        moveTo(center.x, center.y + needle)
                        lineTo(center.x - halfWidth, center.y)
                        lineTo(center.x + halfWidth, center.y)
                        close()
                    }
                    drawPath(south, color = C.muted)
                }
            }
        }

        // Weight lets the readout take all leftover width, pushing Hide to the far end.
        Column(modifier = Modifier.padding(start = 12.dp).weight(1f)) {
            T(
                heading?.let { "Facing ${cardinal(it)}  ${it.roundToInt()}°" } ?: "No compass reading yet",
                16, if (heading == null) C.muted else C.text, FontWeight.SemiBold,
            )
            T(
                if (heading == null) "Move the phone in a figure-eight" else "Red needle points north",
                12, C.muted,
            )
        }

        // Collapses back to the Show compass link via the caller's state.
        TextButton(onClick = { setShown(false) }) {
            T("Hide", 14, C.accent, FontWeight.SemiBold)
        }
    }
}
