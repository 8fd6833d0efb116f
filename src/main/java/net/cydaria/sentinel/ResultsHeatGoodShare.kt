/*
 * Shows the good-coverage share as a bold whole percentage with a caption stating its signal
 * threshold.
 */
package net.cydaria.sentinel

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import kotlin.math.roundToInt

/** The "good coverage" share. */
@Composable
internal fun ColumnScope.ResultsHeatGoodShare(heat: Heat) {
    // goodShare is read as a 0..1 fraction, so 0.734 becomes 73.4, which rounds to 73%.
    T("${(heat.goodShare * 100).roundToInt()}%", 20, weight = FontWeight.Bold)
    T("at -67 dBm or better", 12, C.muted)
}
