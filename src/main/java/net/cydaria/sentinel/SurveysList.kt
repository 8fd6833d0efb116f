/*
 * Survey history: the saved surveys, newest first, under the map browse header, and the saved
 * drives. Tapping a survey selects it for the header's card, whose Edit opens it: its results, or
 * the walk while it is still in progress.
 */
package net.cydaria.sentinel

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// The surveys the history shows and the one selected for the header's card.
class AppState(surveys: List<Survey>) {
    var surveys by mutableStateOf(surveys)
    var selectedSurveyId by mutableStateOf<String?>(null)
        private set

    fun selectSurvey(id: String?) { selectedSurveyId = id }
}

@Composable
fun SelectedSurveyCard(survey: Survey, onEdit: () -> Unit, onClose: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                T(survey.name, 16, weight = FontWeight.SemiBold)
                T(Store.stamp(survey.created) + " - " + survey.ssid.ifBlank { "Wi-Fi" }, 13, C.muted)
            }
            T("Edit", 14, C.accent, FontWeight.SemiBold, Modifier.clickable(onClick = onEdit).padding(8.dp))
            T("✕", 16, C.muted, FontWeight.Bold, Modifier.clickable(onClick = onClose).padding(8.dp))
        }
    }
}

@Composable
fun SurveysList(onOpen: (Scr) -> Unit) {
    val ctx = LocalContext.current
    val state = remember { AppState(Store.surveys(ctx)) }
    var drives by remember { mutableStateOf(Store.drives(ctx)) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            T("Back", 15, C.accent, FontWeight.SemiBold, Modifier.clickable { onOpen(Scr.Home) }.padding(top = 8.dp, end = 16.dp, bottom = 8.dp))
            T("Surveys", 20, weight = FontWeight.Bold)
        }
        MapBrowseHeader(state, onEdit = {
            state.surveys.firstOrNull { it.id == state.selectedSurveyId }?.let { onOpen(if (it.done) Scr.Result(it.id) else Scr.Run(it)) }
        })
        if (state.surveys.isEmpty()) T("No surveys yet.", 14, C.muted)
        state.surveys.forEach { s ->
            Card(Modifier.fillMaxWidth(), onClick = { state.selectSurvey(s.id) }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        T(s.name, 16, weight = FontWeight.SemiBold)
                        T(Store.stamp(s.created) + if (s.done) "" else " - in progress", 13, C.muted)
                    }
                    T("Delete", 14, C.poor, FontWeight.SemiBold, Modifier.clickable { Store.delete(ctx, s) ; state.surveys = Store.surveys(ctx) }.padding(8.dp))
                }
            }
        }
        Label("Drives")
        if (drives.isEmpty()) T("No drives yet.", 14, C.muted)
        drives.forEach { d ->
            Card(Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        T(Store.stamp(d.created), 16, weight = FontWeight.SemiBold)
                        T("%.1f miles - %d points".format(d.miles(), d.pts.size), 13, C.muted)
                    }
                    T("Export", 14, C.accent, FontWeight.SemiBold, Modifier.clickable { shareGeoJson(ctx, d) }.padding(8.dp))
                    T("Delete", 14, C.poor, FontWeight.SemiBold, Modifier.clickable { Store.delete(ctx, d) ; drives = Store.drives(ctx) }.padding(8.dp))
                }
            }
        }
    }
}
