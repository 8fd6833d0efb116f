/*
 * Draws a survey plan surface in Compose. A canvas keeps the plan's aspect ratio and fits inside
 * the available space. It is painted with a background, then either the plan image or an 8×8 grid,
 * then an optional translucent heat image, then dashed segments between taps, tap dots and an
 * optional live marker. Taps and the marker are given as 0..1 fractions of the canvas, and
 * reported taps use the same fractions, so positions stay correct at any size.
 */
package net.cydaria.sentinel

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

const val GPS_GOOD_M = 12f                   // GPS accuracy (m) "good enough"

// ── Plan surface: floor image OR generated grid, heat overlay, dashed path between taps, marker
@Composable
fun PlanBox(
    modifier: Modifier,
    plan: ImageBitmap?,
    aspect: Float,              // width / height of the plan content
    heat: ImageBitmap?,
    taps: List<Tap>,
    marker: Offset? = null,     // live GPS dot (normalized)
    heading: Float? = null,     // degrees: heading line from the last tap
    light: Boolean = false,
    onTap: ((Float, Float) -> Unit)? = null,
) {
    val paper = if (Prefs.dark) Color(0xFF0A1F36) else Color(0xFFE9EEF3)
    val lineC = C.line
    // Dark ink is used when an image lies underneath, white when light is set, and the theme text
    // colour otherwise.
    val ink = if (light) Color.White else if (plan != null || heat != null) Color(0xFF06182B) else C.text
    val gpsC = C.accent
    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        val boxW = maxWidth
        val h = maxHeight
        // The canvas fits inside the box at the plan's aspect. For a 300×400 box at aspect 1.5,
        // fullWidthH = 200 ≤ 400, so the canvas is 300×200. For a 300×150 box, fullWidthH = 200 >
        // 150, so it is 225×150.
        val fullWidthH = boxW / aspect
        val cw = if (fullWidthH <= h) boxW else h * aspect
        val ch = cw / aspect
        val base = Modifier.size(cw, ch).clip(RoundedCornerShape(10.dp))
        // taps are reported normalized to the plan size
        val withTap = if (onTap != null) base.pointerInput(Unit) {
            // The tap position in pixels is divided by the canvas size, so it reaches the caller
            // as a fraction, the same form as taps and marker.
            detectTapGestures { p -> onTap(p.x / size.width, p.y / size.height) }
        } else base
        Canvas(withTap) {
            // The canvas size is rounded to whole pixels because dstSize needs an IntSize. Both
            // images are stretched to fill the canvas whatever their own proportions.
            val ir = IntSize(size.width.roundToInt(), size.height.roundToInt())
            drawRect(paper)
            if (plan != null) drawImage(plan, dstSize = ir, filterQuality = FilterQuality.Medium)
            else {
                // Only interior lines are drawn, seven each way, because i starts at 1 and stops
                // before step.
                val step = 8
                for (i in 1 until step) {
                    drawLine(lineC, Offset(size.width * i / step, 0f), Offset(size.width * i / step, size.height), 1f)
                    drawLine(lineC, Offset(0f, size.height * i / step), Offset(size.width, size.height * i / step), 1f)
                }
            }
            if (heat != null) drawImage(heat, dstSize = ir, alpha = 0.72f, filterQuality = FilterQuality.Medium)
            // A segment is skipped when its end tap is a break, so drawing after a break starts a
            // new path.
            for (i in 1 until taps.size)           // no segment leads into a break tap
                if (!taps[i].brk)
                    drawLine(ink, Offset(taps[i - 1].x * size.width, taps[i - 1].y * size.height),
                        Offset(taps[i].x * size.width, taps[i].y * size.height), 4f, cap = StrokeCap.Round,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 14f)))
            taps.forEachIndexed { k, t ->
                val pt = Offset(t.x * size.width, t.y * size.height)
                when {
                    // The highlight and heading apply only while taps can be added. Otherwise the
                    // last tap falls through to the ordinary dot.
                    k == taps.lastIndex && onTap != null -> {       // last tap: heading line + highlighted dot
                        if (heading != null) {
                            // A heading of 0 points up and 90 points right. The y value is
                            // subtracted because screen y grows downward. The line is 46 px long.
                            val r = Math.toRadians(heading.toDouble())
                            drawLine(ink, pt, Offset(
                                pt.x + sin(r).toFloat() * 46f, pt.y - cos(r).toFloat() * 46f),
                                8f, cap = StrokeCap.Round)
                        }
                        drawCircle(gpsC.copy(alpha = 0.35f), 30f, pt)
                        drawCircle(gpsC, 14f, pt)
                        drawCircle(ink, 14f, pt, style = Stroke(4f))
                    }
                    !t.auto -> {                                    // auto-recorded taps get no dot
                        drawCircle(Color.White, 9f, pt)
                        drawCircle(ink, 9f, pt, style = Stroke(3f))
                    }
                }
            }
            // The marker is drawn last so it sits above every tap and path.
            if (marker != null) {
                val m = Offset(marker.x * size.width, marker.y * size.height)
                drawCircle(Color(0xFF06182B), 26f, m)
                drawCircle(Color.White, 26f, m, style = Stroke(4f))
                drawCircle(Color.White, 6f, m)
            }
        }
    }
}
