/*
 * Composables for the map browse header. The style chips read and write Prefs.satellite. The
 * header looks up the selected survey in appState by id and animates its card in or out. Pressing
 * ✕ calls selectSurvey(null), so the lookup gives null and the card hides.
 */
package net.cydaria.sentinel

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Map-style chips: outline or satellite base map. */
@Composable
fun MapStyleRow() {
    Row(Modifier, Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
        T("Map", 13, C.muted, FontWeight.SemiBold)
        // The two chips test opposite values of Prefs.satellite, so exactly one is shown selected.
        Chip("Outline", !Prefs.satellite) { Prefs.saveSatellite(false) }
        Chip("Satellite", Prefs.satellite) { Prefs.saveSatellite(true) }
    }
}

/** The browse-map header: map-style chips and a read-only selected-survey
 * card with Edit and ✕-deselect. */
@Composable
fun MapBrowseHeader(
    appState: AppState,
    onEdit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        MapStyleRow()
        // Null when no id is selected or when no survey in the list has that id.
        val selected = appState.surveys.firstOrNull { it.id == appState.selectedSurveyId }
        // The last survey shown, kept so the card still draws while it fades and slides out.
        var last by remember { mutableStateOf(selected) }
        if (selected != null) last = selected
        // Slides by half its own height from above, so a 100 px card starts at -50 px.
        AnimatedVisibility(
            visible = selected != null,
            enter = fadeIn() + slideInVertically { -it / 2 },
            exit = fadeOut() + slideOutVertically { -it / 2 },
        ) {
            // During the exit animation selected is already null, so the last survey is drawn.
            last?.let { shown ->
                // ✕ deselects the survey.
                SelectedSurveyCard(
                    survey = shown,
                    onEdit = onEdit,
                    onClose = { appState.selectSurvey(null) },
                )
            }
        }
    }
}
