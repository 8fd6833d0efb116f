/*
 * Builds the start of a survey from Compose state holders that the calling screen owns and passes
 * in. An address is geocoded and its building footprints are fetched, and the first footprint is
 * selected. Selecting a footprint draws its plan, shows its width in feet and loads a satellite
 * view in the background. A camera photo is instead imported through Store. Both a photo and a
 * chosen plan end in beginSurvey, which hands the new Survey to the caller's onDone.
 */
package net.cydaria.sentinel

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Each reader returns the holder's current value; a read made during composition subscribes that
 * composition to later changes of the holder.
 */
private fun readMessage(state: MutableState<String>): String = state.value

private fun readSearchText(state: MutableState<String>): String = state.value

private fun readSuggestions(state: MutableState<List<Suggestion>>): List<Suggestion> = state.value

internal fun readInputText(state: MutableState<String>): String = state.value

private fun readCandidates(state: MutableState<List<Bld>>): List<Bld> = state.value

private fun readSelected(state: MutableIntState): Int = state.intValue

private fun readOutline(state: MutableState<Outline?>): Outline? = state.value

private fun readOutlineImage(state: MutableState<ImageBitmap?>): ImageBitmap? = state.value

private fun readWidthFeet(state: MutableState<String>): String = state.value

private fun readSatelliteImage(state: MutableState<ImageBitmap?>): ImageBitmap? = state.value

internal fun readSatellitePath(state: MutableState<String?>): String? = state.value

private fun readSatelliteState(state: MutableState<String>): String = state.value

private fun readFindMessage(state: MutableState<String>): String = state.value

private fun readBusy(state: MutableState<Boolean>): Boolean = state.value

internal fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setFindMessage(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setMessage(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * The creation time is the current clock and the network name is the monitor's live ssid. Width,
 * geo and satellite path are set after construction, before onDone runs. Without a displayName the
 * name is "Survey " followed by Store.stamp of the current time.
 */
internal fun beginSurvey(
    onDone: (Survey) -> Unit,
    monitor: WifiMonitor,
    photoPath: String?,
    photoWidthM: Float,
    surveyId: String,
    widthM: Float = 0f,
    displayName: String? = null,
    geo: DoubleArray? = null,
    satellitePath: String? = null,
) {
    onDone(
        Survey(
            surveyId,
            displayName ?: ("Survey " + Store.stamp(System.currentTimeMillis())),
            System.currentTimeMillis(),
            photoPath,
            photoWidthM,
            monitor.live.ssid,
        ).also { created ->
            created.widthM = widthM
            created.geo = geo
            created.sat = satellitePath
        },
    )
}


internal fun selectCandidate(
    context: Context,
    planId: String,
    scope: CoroutineScope,
    selected: MutableIntState,
    candidates: MutableState<List<Bld>>,
    outline: MutableState<Outline?>,
    outlineImage: MutableState<ImageBitmap?>,
    satelliteImage: MutableState<ImageBitmap?>,
    satellitePath: MutableState<String?>,
    satelliteState: MutableState<String>,
    widthFeet: MutableState<String>,
    index: Int,
) {
    // The index is stored before any work starts, so a download launched for an earlier selection,
    // or for an earlier search's list, fails the check in the coroutine and is dropped.
    selected.intValue = index
    val drawn = Geo.drawPlan(context, candidates.value[index].ring, planId)
    outline.value = drawn
    // If drawPlan gives no outline, or its file cannot be decoded, the outline image becomes null.
    outlineImage.value = drawn?.let { BitmapFactory.decodeFile(it.path)?.asImageBitmap() }
    // Clears the previous building's satellite view so it is not shown while the new one loads.
    satelliteImage.value = null
    satellitePath.value = null
    satelliteState.value = "loading"

    // After the satellite view downloads, show it only if the same building of the same search
    // is still selected, so an older download can never replace a newer one.
    val list = candidates.value
    scope.launch {
        val view = Geo.satellite(context, list[index].ring, planId)
        if (selected.intValue == index && candidates.value === list) {
            satellitePath.value = view
            satelliteImage.value = view?.let { BitmapFactory.decodeFile(it)?.asImageBitmap() }
            // "ready" is set only when a bitmap was decoded; a null path or an unreadable file
            // gives "none".
            satelliteState.value = if (satelliteImage.value != null) "ready" else "none"
        }
    }
    // Building width in metres, shown in feet.
    widthFeet.value = drawn?.let { ((it.buildingWm * 3.28084f).roundToInt().toString()) }.orEmpty()
}


/** Turns the chosen address into candidate buildings, or says why the lookup stopped. */
internal fun chooseAddress(
    scope: CoroutineScope,
    picked: MutableState<String>,
    query: MutableState<String>,
    suggestions: MutableState<List<Suggestion>>,
    busy: MutableState<Boolean>,
    findMessage: MutableState<String>,
    candidates: MutableState<List<Bld>>,
    outline: MutableState<Outline?>,
    context: Context,
    planId: String,
    selected: MutableIntState,
    outlineImage: MutableState<ImageBitmap?>,
    satelliteImage: MutableState<ImageBitmap?>,
    satellitePath: MutableState<String?>,
    satelliteState: MutableState<String>,
    widthFeet: MutableState<String>,
    text: String,
    key: String?,
) {
    // Earlier suggestions, candidates and outline are cleared first, so only the progress message
    // shows during the lookup.
    setPicked(picked, text)
    setQuery(query, text)
    setSuggestions(suggestions, emptyList())
    setBusy(busy, true)
    setFindMessage(findMessage, "Finding the building...")
    setCandidates(candidates, emptyList())
    setOutline(outline, null)
    scope.launch {
        // A null place means the address was not found; buildings are queried only when a place
        // exists.
        val place = Geo.locate(text, key)
        val found = if (place == null) {
            emptyList()
        } else {
            Geo.buildings(place)
        }
        // Busy is cleared before the message is chosen, so it is reset on every outcome.
        setBusy(busy, false)
        if (place == null) {
            setFindMessage(
                findMessage,
                "That address was not found. Add the city and state or ZIP code, or pick a suggestion from the list.",
            )
        } else if (found.isEmpty()) {
            setFindMessage(
                findMessage,
                "The address was found, but no building outline is recorded there. Use a photo of a plan or the blank grid instead.",
            )
        } else {
            setFindMessage(findMessage, "")
            setCandidates(candidates, found)
            // The first building is selected automatically; index 0 exists because found is not
            // empty here.
            selectCandidate(
                context,
                planId,
                scope,
                selected,
                candidates,
                outline,
                outlineImage,
                satelliteImage,
                satellitePath,
                satelliteState,
                widthFeet,
                0,
            )
        }
    }
}

internal fun onPhotoResult(
    context: Context,
    uri: Uri?,
    message: MutableState<String>,
    onDone: (Survey) -> Unit,
    monitor: WifiMonitor,
    success: Boolean,
) {
    // A false result, such as a cancelled capture, leaves everything unchanged; on success the uri
    // must be non-null.
    if (success) {
        val id = Store.newId()
        // The returned pair's first value is passed on as the photo path and its second as the
        // photo width in metres.
        val saved = Store.importPlan(context, uri!!, id)
        if (saved == null) {
            setMessage(message, "The photo could not be saved. Try again.")
        } else {
            // Width, name, geo and satellite path keep their defaults, so the name comes from the
            // current time.
            beginSurvey(
                onDone,
                monitor,
                saved.first,
                saved.second,
                id,
            )
        }
    }
}


internal fun launchCamera(
    scope: ColumnScope,
    launcher: ManagedActivityResultLauncher<Uri, Boolean>,
    uri: Uri?,
    message: MutableState<String>,
) {
    // Every Throwable from this launch, including one from a null uri, shows the same no-camera
    // message.
    try {
        launcher.launch(uri!!)
    } catch (e: Throwable) {
        setMessage(message, "No camera app was found.")
    }
}
