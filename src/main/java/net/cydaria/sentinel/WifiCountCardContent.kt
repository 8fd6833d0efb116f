/*
 * Shows the number of entries in seen, the collected Wi-Fi networks, above a caption.
 */
package net.cydaria.sentinel

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
fun ColumnScope.WifiCountCardContent(
    seen: HashSet<String>,
    mon: WifiMonitor
) {
    // Read so the card recomposes after each scan
    mon.lastScan
    T(seen.size.toString(), 19, weight = FontWeight.Bold)
    T("Wi-Fi networks", 12, C.muted)
}
