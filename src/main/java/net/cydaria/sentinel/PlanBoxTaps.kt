/*
 * Turns taps in a pointer-input area into positions given as fractions of its size.
 */
package net.cydaria.sentinel

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** Map the box's tap events to fractional points. */
internal suspend fun PointerInputScope.detectPlanTaps(onTap: (Float, Float) -> Unit) {
    // For example, a tap at (150, 50) on a 300 by 200 box reports (0.5, 0.25).
    detectTapGestures { o -> onTap(o.x / size.width, o.y / size.height) }
}
