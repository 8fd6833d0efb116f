/*
 * Small top-level helpers that read or write Compose state holders for the new-survey, run-survey
 * and results screens, so each callback becomes a named function taking the state it touches.
 * Setters store the value, which makes composables reading that state recompose, and getters
 * return the value at call time. Only startBackup has logic: it checks Cloud.token, then
 * either calls the sign-in callback or writes a status message and starts resultsBackup in a
 * coroutine on the given scope.
 */
package net.cydaria.sentinel

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun runSurveyLambda103(
    calibrationI: MutableIntState,
    it: Int
) {
    // Uses intValue on MutableIntState, which holds a primitive Int without boxing.
    calibrationI.intValue = it
}

fun setSuggestions(
    suggestions: MutableState<List<Suggestion>>,
    it: List<Suggestion>
) {
    suggestions.value = it
}

fun setPicked(
    picked: MutableState<String>,
    it: String
) {
    picked.value = it
}

fun setCandidates(
    candidates: MutableState<List<Bld>>,
    it: List<Bld>
) {
    candidates.value = it
}

fun resultsLambda168(
    emailEdit: MutableState<String>
): String{
    // A composable calling this during composition becomes a reader of emailEdit and recomposes
    // when it changes.
    return emailEdit.value
}

fun setQuery(
    query: MutableState<String>,
    it: String
) {
    query.value = it
}

fun newSurveyLambda44(
    date: MutableState<String>,
    it: String
) {
    date.value = it
}

fun resultsLambda169(
    emailEdit: MutableState<String>,
    it: String
) {
    emailEdit.value = it
}

fun newSurveyLambda25(
    deployableCount: MutableIntState,
    it: Int
) {
    deployableCount.intValue = it
}

fun resultsLambda163(
    emailEdit: MutableState<String>,
    it: String
) {
    emailEdit.value = it
}

fun setOutline(
    outline: MutableState<Outline?>,
    it: Outline?
) {
    outline.value = it
}

fun newSurveyLambda47(
    inspector: MutableState<String>,
    it: String
) {
    inspector.value = it
}

fun resultsLambda159(
    backedUp: MutableState<Boolean>
): Boolean{
    return backedUp.value
}

fun runSurveyLambda72(
    importProgress: MutableState<Float>,
    it: Float
) {
    // Stored without clamping, so keeping the progress in range is up to the caller.
    importProgress.value = it
}

fun newSurveyLambda38(
    groundBitmap: MutableState<ImageBitmap?>,
    it: ImageBitmap?
) {
    groundBitmap.value = it
}

fun resultsLambda151(
    backedUp: MutableState<Boolean>
): Boolean{
    return backedUp.value
}

fun setStatus(
    status: MutableState<String?>,
    it: String
) {
    status.value = it
}

fun newSurveyLambda31(
    aerialBitmap: MutableState<ImageBitmap?>,
    it: ImageBitmap?
) {
    aerialBitmap.value = it
}

fun resultsLambda160(
    backedUp: MutableState<Boolean>,
    it: Boolean
) {
    backedUp.value = it
}

fun newSurveyLambda13(
    zipCode: MutableState<String>,
    it: String
) {
    zipCode.value = it
}

fun runSurveyLambda83(
    importI: MutableIntState,
    it: Int
) {
    importI.intValue = it
}

fun newSurveyLambda19(
    city: MutableState<String>,
    it: String
) {
    city.value = it
}

fun newSurveyLambda41(
    address2: MutableState<String>,
    it: String
) {
    address2.value = it
}

fun resultsLambda165(
    emailBlank: MutableState<Boolean>
): Boolean{
    return emailBlank.value
}

fun runSurveyLambda109(
    drawnBitmap: MutableState<ImageBitmap?>,
    it: ImageBitmap?
) {
    drawnBitmap.value = it
}

fun resultsLambda162(
    exists: MutableState<String>
): String{
    return exists.value
}

fun resultsLambda148(
    resultsState: MutableState<String>
): String{
    return resultsState.value
}

fun runSurveyLambda106(
    trailHeat: MutableState<Heat?>,
    it: Heat
) {
    // The parameter is non-null Heat while the state is nullable, so this helper can set a heat
    // but never clear it.
    trailHeat.value = it
}

fun resultsLambda166(
    emailBlank: MutableState<Boolean>,
    it: Boolean
) {
    emailBlank.value = it
}

fun resultsLambda212(
    resultsState: MutableState<String>,
    it: String
) {
    resultsState.value = it
}

fun resultsLambda211(
    contentState: MutableState<String>
): String{
    return contentState.value
}

fun resultsLambda217(
    contentState: MutableState<String>,
    it: String
) {
    contentState.value = it
}

fun resultsLambda216(
    contentState: MutableState<String>
): String{
    return contentState.value
}

fun resultsLambda152(
    backedUp: MutableState<Boolean>,
    it: Boolean
) {
    backedUp.value = it
}

fun resultsLambda186(
    it: String,
    emailEdit: MutableState<String>
) {
    // Same effect as resultsLambda163 with the arguments swapped, for a callback whose value comes
    // first.
    resultsLambda163(emailEdit, it)
}

// Asks for sign-in when there is no cloud token, otherwise starts the backup in the background.
fun startBackup(
    onSignInNeeded: () -> Unit,
    scope: CoroutineScope,
    status: MutableState<String?>,
    context: Context,
    survey: Survey
) {
    // Checked before any status is written, so the status stays unchanged when sign-in is needed.
    if (Cloud.token == null) {
        onSignInNeeded()
    } else {
        // Set before launching so the message shows at once, while the backup runs later inside
        // the coroutine.
        setStatus(status, "Backing up...")
        scope.launch {
            // The coroutine belongs to scope, so cancelling that scope cancels this backup.
            resultsBackup(context, survey, status)
        }
    }
}
