/*
 * Shows a heading made from the selected provider's label followed by " test server". It
 * recomposes when that state changes.
 */
package net.cydaria.sentinel

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

/** Heading naming the selected provider's test server. */
@Composable fun TestServerTitle(selectedProvider: MutableState<Provider>) {
    T(
        selectedProvider.value.label + " test server", 18, weight = FontWeight.SemiBold,
    )
}
