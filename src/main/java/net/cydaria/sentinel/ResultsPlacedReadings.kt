/*
 * Shows the number of the survey's placed readings as a bold figure above a muted caption.
 */
package net.cydaria.sentinel

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/** The placed-readings count. */
@Composable
internal fun ColumnScope.ResultsPlacedReadings(survey: Survey) {
    // Only the size of readings() is shown, and it is computed again on each recomposition.
    T(survey.readings().size.toString(), 20, weight = FontWeight.Bold)
    T("placed readings", 12, C.muted)
}
