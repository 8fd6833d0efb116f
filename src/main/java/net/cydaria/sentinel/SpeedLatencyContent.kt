/*
 * Shows the current latency sample in large text beside a live marker, followed by a line of
 * summary figures over the idle samples, or a short note while latencyStats returns null.
 */
package net.cydaria.sentinel

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

@Composable
fun ColumnScope.SpeedLatencyContent(now: MutableState<Double?>, reach: MutableState<Boolean>, tick: MutableState<Int>, idle: ArrayList<Double>) {
    T("Latency to the Air Sentinel server", 13, C.muted)
    Row(verticalAlignment = Alignment.Bottom) {
        // Three cases: a value in now is shown rounded, so 23.6 becomes "24 ms"; no value while
        // reach is true shows an ellipsis; no value with reach false shows "No answer" in the poor
        // color.
        T(if (now.value != null) "%.0f ms".format(now.value) else if (reach.value) "..." else "No answer",
            30,
            if (now.value == null && !reach.value) C.poor else C.text, FontWeight.Bold, Modifier.weight(1f))
        T("live", 12, C.good, FontWeight.SemiBold)
    }
    tick.value // read so the stats below recompose when a new sample arrives
    val stats = latencyStats(idle)
    // The stats entries are read in the order typical, best, worst, jitter.
    T(if (stats != null) "typical %.0f  -  best %.0f  -  worst %.0f  -  jitter %.0f ms".format(stats[0], stats[1], stats[2], stats[3])
         else "Measured once a second while this screen is open. Our server is not used for download or upload.",
        13, C.muted)
}
