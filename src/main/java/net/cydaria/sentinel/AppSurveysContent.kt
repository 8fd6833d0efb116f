/*
 * Wraps SurveysList as a callable composable whose selection callback writes the chosen screen
 * into shared screen state.
 */
package net.cydaria.sentinel

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Surveys list content shown by App; a selection switches to the chosen screen.
class AppSurveysContent(
    private val scr: MutableState<Scr>,
) {
    @Composable
    operator fun invoke() {
        SurveysList { scr.value = it }
    }
}
