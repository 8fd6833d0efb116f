/*
 * NewSurvey builds the screen where the user picks what a Wi-Fi survey map is drawn on: a building
 * outline found by address, a camera photo, a picture from the phone, or a blank surface. Typed
 * text runs through a debounced suggestion effect into chooseAddress, which fills the candidates,
 * outline, preview images and width text through the state holders passed to it. selectCandidate
 * switches between candidates, and newSurveyLaunch finishes the chosen one. All state is held in
 * remembered values here, so the helpers change it only through those holders. Each path ends by
 * handing start and mon to beginSurvey or newSurveyLaunch with a plan id.
 */
package net.cydaria.sentinel

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

// ---------------------------------------------------------------- New survey
@Composable
fun NewSurvey(mon: WifiMonitor, back: () -> Unit, start: (Survey) -> Unit) {
    val ctx = LocalContext.current
    // Error text for the image paths, shown at the bottom of the screen when not blank; tapping
    // the camera card clears it.
    val statusS = remember { mutableStateOf("") }
    var status by statusS
    // Address finder: type, get suggestions, pick one, then the building outline is
    // fetched and shown as a plan-sized preview.
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // Changing the query to anything other than picked also clears cands and outline, so an
    // earlier building's preview never stays on screen next to new text.
    val queryS = remember { mutableStateOf("") }
    var query by queryS
    val suggestionsS = remember { mutableStateOf(listOf<Suggestion>()) }
    var suggestions by suggestionsS
    val pickedS = remember { mutableStateOf("") }        // name we already chose (stop suggesting)
    var picked by pickedS
    val candsS = remember { mutableStateOf(listOf<Bld>()) }
    var cands by candsS
    // Index into cands that selects the shown building; chooseAddress and selectCandidate set it,
    // and it must stay below cands.size because the preview reads cands[sel].
    val selS = remember { androidx.compose.runtime.mutableIntStateOf(0) }
    var sel by selS
    val outlineS = remember { mutableStateOf<net.cydaria.sentinel.Outline?>(null) }
    var outline by outlineS
    val outlineImgS = remember { mutableStateOf<androidx.compose.ui.graphics.ImageBitmap?>(null) }
    val outlineImg by outlineImgS
    val widthFtS = remember { mutableStateOf("") }
    var widthFt by widthFtS
    // Remembered once for the life of this screen, so every outline drawn while looking up
    // addresses reuses this id; the image and blank paths each take a fresh Store.newId() instead.
    val planId = remember { Store.newId() }
    val satImgS = remember { mutableStateOf<androidx.compose.ui.graphics.ImageBitmap?>(null) }
    val satImg by satImgS
    val satPathS = remember { mutableStateOf<String?>(null) }
    val satStateS = remember { mutableStateOf("") }   // "loading" / "none"
    val satState by satStateS
    val findMsgS = remember { mutableStateOf("") }
    var findMsg by findMsgS
    // While true, suggestion taps and the Find button are disabled so lookups cannot overlap;
    // newSurveyLaunch gets busy so it can clear the flag.
    val busyS = remember { mutableStateOf(false) }
    var busy by busyS

    // Debounced autocomplete: waits 350 ms after the last keystroke before asking for suggestions.
    LaunchedEffect(query) {
        // Example: "12 Main" trimmed is 7 characters and gets suggestions, while "12 M" is only 4
        // after trimming and passes too, but "12" clears the list. Once a suggestion is chosen and
        // query equals picked, no new list appears.
        if (query.trim().length < 4 || query == picked) {
            suggestions = emptyList()
            return@LaunchedEffect
        }
        // Because the effect is keyed on query, each keystroke cancels the previous coroutine
        // while it waits here, so Geo.suggest runs only after typing pauses.
        kotlinx.coroutines.delay(350)
        suggestions = Geo.suggest(query.trim())
    }

    // GetContent hands back a null uri when the user backs out, and then nothing changes. A null
    // from importPlan means failure; otherwise both parts of its pair go to beginSurvey.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            val id = Store.newId()
            val r = Store.importPlan(ctx, uri, id)
            if (r == null) status = "That picture could not be opened. Try another one."
            else beginSurvey(start, mon, r.first, r.second, id)
        }
    }
    // One capture target for the screen: TakePicture writes into the Store.planTemp file through
    // this FileProvider uri, whose authority has to match a provider the app declares.
    val cameraUri = remember {
        FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", Store.planTemp(ctx))
    }
    // ok is false when the capture is cancelled or fails. On success the photo is read back from
    // the same cameraUri it was written to.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        onPhotoResult(ctx, cameraUri, statusS, start, mon, ok)
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
           verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            T("Back", 15, C.accent, FontWeight.SemiBold,
                Modifier.clickable { back() }.padding(start = 0.dp, end = 16.dp, top = 8.dp, bottom = 8.dp))
            T("Map my Wi-Fi", 22, weight = FontWeight.Bold)
        }
        T("First, what should the map be drawn on?", 16, C.muted)

        // The tip appears only while mon reports no Wi-Fi connection.
        if (!mon.live.connected) {
            Card(Modifier.fillMaxWidth(), C.surface2) { T("Tip: join your Wi-Fi first (Settings - Wi-Fi) - that's what this app measures.", 14) }
        }

        Card(Modifier.fillMaxWidth(), pad = 18) {
            T("Find my building by address", 18, weight = FontWeight.SemiBold)
            T("Start typing a street address or a business name and pick it from the list. " +
                "The building's outline comes in to scale (U.S. buildings).", 13, C.muted)
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(value = query, onValueChange = {
                    query = it
                    if (it != picked) { cands = emptyList(); outline = null }
                }, modifier = Modifier.fillMaxWidth(),
                label = { Text("Address or business name") }, singleLine = true)
            // Live dropdown: tapping a suggestion selects that exact place (its own name).
            suggestions.forEach { s ->
                T(s.text, 15, C.accent, FontWeight.SemiBold,
                    Modifier.fillMaxWidth().clickable(enabled = !busy) {
                        // A tapped suggestion passes its own text and key; the Find button below
                        // passes the trimmed query with a null key instead.
                        chooseAddress(scope, pickedS, queryS, suggestionsS, busyS, findMsgS, candsS, outlineS,
                            ctx, planId, selS, outlineImgS, satImgS, satPathS, satStateS, widthFtS,
                            text = s.text, key = s.key)
                    }.padding(vertical = 12.dp, horizontal = 0.dp))
            }
            // The Find button shows only until an outline exists; after that the preview block
            // takes its place.
            if (outline == null) {
                Spacer(Modifier.height(8.dp))
                // Needs at least 5 trimmed characters, one more than the 4 that start suggestions.
                Btn(if (busy) "Looking it up..." else "Find this address", Modifier.fillMaxWidth(),
                    suggestions.isEmpty(),
                    enabled = !busy && query.trim().length >= 5,
                    onClick = { chooseAddress(scope, pickedS, queryS, suggestionsS, busyS, findMsgS, candsS, outlineS,
                        ctx, planId, selS, outlineImgS, satImgS, satPathS, satStateS, widthFtS,
                        text = query.trim(), key = null) })
            }
            if (findMsg.isNotBlank()) T(findMsg, 13, C.muted, mod = Modifier.padding(top = 8.dp))
            // The preview needs both an outline and a non-empty candidate list.
            outline?.let { o ->
                if (cands.isNotEmpty()) {
                    Spacer(Modifier.height(10.dp))
                    // Outline / Satellite toggle (satellite can be picked once its photo has arrived).
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The two highlight conditions are exact opposites, so exactly one chip is
                        // ever highlighted; Satellite is highlighted only when the preference is
                        // on and a photo has arrived.
                        Chip("Outline", Prefs.satellite == false || satImg == null,
                            onClick = { Prefs.saveSatellite(false) })
                        Chip("Satellite", Prefs.satellite && satImg != null,
                            onClick = { if (satImg != null) Prefs.saveSatellite(true) })
                        if (satState == "loading") T("Getting the photo...", 12, C.muted)
                        else if (satState == "none") T("No photo available", 12, C.muted)
                    }
                    Spacer(Modifier.height(8.dp))
                    // Falls back to the outline drawing whenever satellite is off or no photo is
                    // loaded.
                    PlanBox(Modifier.fillMaxWidth().height(260.dp),
                        plan = if (Prefs.satellite && satImg != null) satImg else outlineImg,
                        aspect = o.aspect, null, emptyList())
                    val cur = cands[sel]
                    val nm = cur.addr.ifBlank { "Building" }
                    // Metres to feet at 3.28084 ft per metre. Example: buildingWm 20 becomes 65.6,
                    // which rounds to 66 ft.
                    val ft = (o.buildingWm * 3.28084f).roundToInt()
                    val fl = (o.buildingHm * 3.28084f).roundToInt()
                    // Square metres to square feet: a sqm of 100 shows as 1076 sq ft. A sqm of
                    // zero or less leaves the footprint out.
                    val sq = if (cur.sqm > 0) ", ${(cur.sqm * 10.7639).roundToInt()} sq ft footprint" else ""
                    T("$nm - about $ft ft x $fl ft$sq", 14, weight = FontWeight.SemiBold,
                        mod = Modifier.padding(top = 8.dp))
                    if (cands.size > 1) {
                        T("Not the right building? There are ${cands.size} here:", 13, C.muted,
                            mod = Modifier.padding(top = 6.dp))
                        cands.forEachIndexed { k, b ->
                            val mark = if (k == sel) "> " else ""
                            val sqft = if (b.sqm > 0) " - ${(b.sqm * 10.7639).roundToInt()} sq ft" else ""
                            // Another candidate's address is shown only when it differs from the
                            // current building's, so repeated addresses are not printed on every
                            // line.
                            val title = if (b.addr.isNotBlank() && b.addr != cur.addr) " - ${b.addr}" else ""
                            T("${mark}Building ${k + 1}$sqft$title", 14,
                                if (k == sel) C.text else C.accent, FontWeight.SemiBold,
                                Modifier.fillMaxWidth().clickable {
                                    // Tapping a row hands index k to selectCandidate, which
                                    // updates sel and redraws the outline and preview images
                                    // through the same holders that chooseAddress uses.
                                    selectCandidate(ctx, planId, scope, selS, candsS, outlineS,
                                        outlineImgS, satImgS, satPathS, satStateS, widthFtS, k)
                                }.padding(vertical = 10.dp, horizontal = 0.dp))
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                    // Keeps only digits and dots and at most 6 characters, so "12.5ft" becomes
                    // "12.5". Text such as "1.2.3" survives the filter but fails toFloatOrNull, so
                    // the outline's width is used.
                    OutlinedTextField(value = widthFt, onValueChange = { widthFt = it.filter { c -> c.isDigit() || c == '.' }.take(6) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Building width (ft)") },
                        keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = androidx.compose.ui.text.input.KeyboardType.Decimal),
                        singleLine = true)
                    T("The size comes from the outline. Change it only if you know the real " +
                        "measurement - the scale follows.", 12, C.muted,
                        mod = Modifier.padding(top = 4.dp, bottom = 8.dp))
                    // The scale passed to drawPlan is typed width over outline width. Example: an
                    // outline 66 ft wide with 80 typed gives 80 / 66 ≈ 1.21; a blank or
                    // out-of-range entry gives exactly 1.
                    Btn("Use this building", Modifier.fillMaxWidth(), enabled = !busy, onClick = {
                        val autoFt = o.buildingWm * 3.28084f
                        // A typed width outside 5..5000 ft is ignored and the outline's own width is used.
                        val wantFt = widthFt.toFloatOrNull()?.takeIf { it >= 5f && it <= 5000f } ?: autoFt
                        val drawn = Geo.drawPlan(ctx, cur.ring, planId, wantFt / autoFt)
                        if (drawn == null) {
                            // On a null drawing the message shows, busy stays false and nothing is
                            // launched, so the user can tap again.
                            findMsg = "The outline could not be drawn. Try again."
                        } else {
                            // Set before the coroutine starts so the controls, this button too,
                            // lock at once; newSurveyLaunch gets busy and can release them.
                            busy = true
                            scope.launch {
                                newSurveyLaunch(wantFt, autoFt, ctx, cur, planId, drawn,
                                    satPathS, busyS, pickedS, start = start, mon = mon)
                            }
                        }
                    })
                } // end if(cands.isNotEmpty())
            }
        }

        // Clearing status first means an error left from an earlier picture is gone before the
        // camera opens.
        Card(Modifier.fillMaxWidth(), onClick = {
            status = ""
            launchCamera(this, camera, cameraUri, statusS)
        }, pad = 18) { img(R.drawable.ic_camera, "Take a picture of layout drawing", 36.dp); T("Take a picture of a layout drawing", 18, weight = FontWeight.SemiBold) }
        Card(Modifier.fillMaxWidth(), onClick = { picker.launch("image/*") }, pad = 18) { img(R.drawable.ic_image, "Choose a picture from your phone", 36.dp); T("Choose a picture from your phone", 18, weight = FontWeight.SemiBold) }
        // The blank surface calls beginSurvey with a null image, a fixed 0.8f where the image paths
        // pass the second value from importPlan, and a new plan id.
        Card(Modifier.fillMaxWidth(), onClick = { beginSurvey(start, mon, null, 0.8f, Store.newId()) }, pad = 18) { img(R.drawable.ic_blank, "Use a blank screen", 36.dp); T("Use a blank screen", 18, weight = FontWeight.SemiBold); T("Click around where you are standing", 16, C.muted) }
        if (status.isNotBlank()) T(status, 14, C.poor)
    }
}

@Composable
fun img(id: Int, desc: String, size: Dp) =
    Image(painterResource(id), desc, Modifier.size(size))
