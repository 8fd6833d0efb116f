/*
 * Shows the drive's mileage to one decimal, or 0.0 mi when there is no drive, above a caption.
 */
package net.cydaria.sentinel

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.text.font.FontWeight

@Composable
fun ColumnScope.MilesCardContent(
    drive: Drive?,
    count: MutableIntState
) {
    val miles = String.format("%.1f mi", drive?.miles() ?: 0.0)
    // Read so the card recomposes as points are added
    count.intValue
    T(miles, 19, weight = FontWeight.Bold)
    T("mapped", 12, C.muted)
}
