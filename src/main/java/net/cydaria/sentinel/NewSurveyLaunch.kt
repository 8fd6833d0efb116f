/*
 * Chooses the satellite image path, clears the busy flag, shortens the picked value and passes
 * everything to beginSurvey. The function suspends while Geo.satellite runs, so busy is cleared
 * only after the image step returns.
 */
package net.cydaria.sentinel

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlin.math.abs

/** Fetch the satellite image at the wanted scale when needed, then launch the measurement. */
internal suspend fun newSurveyLaunch(
    want: Float, base: Float, ctx: Context, b: Bld, planId: String, drawn: Outline,
    satPath: MutableState<String?>, busy: MutableState<Boolean>, picked: MutableState<String>,
    start: (Survey) -> Unit, mon: WifiMonitor
) {
    // Reuse the cached satellite when the scale is within 0.5% of the base; else fetch it again at the new scale.
    val sat = if (abs(want / base - 1f) < 0.005f) satPath.value else Geo.satellite(ctx, b.ring, planId, want / base)
    busy.value = false
    // Keeps at most the first two comma-separated parts and then trims, so "x, y,z" becomes "x,
    // y"; an empty or blank pick becomes null.
    val name = picked.value.split(",").take(2).joinToString(",").trim().ifBlank { null }
    // The four-element array holds west, north, trueWm and trueHm in that order, so readers must
    // index it the same way.
    beginSurvey(start, mon, drawn.path, drawn.aspect, planId, drawn.widthM, name,
        doubleArrayOf(drawn.west, drawn.north, drawn.trueWm, drawn.trueHm), sat)
}
