/*
 * Shows the results screen for one saved survey, loaded once by id, or a short error with a back
 * button when it can't be loaded. The heat map for all readings is computed once as main; a
 * separate heat map is computed only when a single band is picked. The tech flag switches between
 * a simple findings view and a technical view with band chips, counts and an access point table.
 * The bottom actions share, back up, send a question, resume or rename the survey. The cloud
 * actions call needAccount instead of running while Cloud.token is null.
 */
package net.cydaria.sentinel

import android.graphics.BitmapFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

// Results screen for one saved survey: heat map, findings, access points, speed check, sharing and cloud actions.
@Composable
fun Results(id: String, needAccount: () -> Unit, speed: () -> Unit, resume: (Survey) -> Unit, back: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val cloudMsg = remember { mutableStateOf<String?>("") }
    var asking by remember { mutableStateOf(false) }
    // The survey is reloaded only when id changes. The other remembered values below have no key,
    // so they are computed once while this screen stays in composition.
    val s = remember(id) { Store.survey(ctx, id) }
    // Returns before any further state is remembered, so nothing below runs without a survey.
    if (s == null) { Column(Modifier.padding(20.dp)) { T("This survey could not be opened.", 16) ; Btn("Back") { back() } } ; return }
    var tech by remember { mutableStateOf(Prefs.tech) }
    var band by remember { mutableStateOf("all") }
    var rename by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf(s.name) }
    val floor = remember { s.plan?.let { BitmapFactory.decodeFile(it) }?.asImageBitmap() }
    val satBmp = remember { s.sat?.let { BitmapFactory.decodeFile(it) }?.asImageBitmap() }
    // The satellite image is used only when the preference is on and the file decoded. Otherwise
    // the floor plan is used, which may itself be null.
    val photo = if (Prefs.satellite && satBmp != null) satBmp else floor
    val main = remember { computeHeat(s.readings(), s.aspect) }
    // Picking "all" reuses main instead of computing it again. Any other band builds a new map
    // from that band's readings each time band changes.
    val heat = remember(band) { if (band == "all") main else computeHeat(s.bandReadings(band), s.aspect) }
    val heatImage = remember(heat) { heatBitmap(heat).asImageBitmap() }
    val aps = remember { s.accessPoints() }
    // Findings always come from main, so the text in the simple view ignores the band choice.
    val (head, body) = findings(main)
    // Keyed on Unit, so this runs once per entry into composition and passes at most the first 60
    // BSSIDs. The rows below call Outside.maker for the same addresses and add a line only when it
    // returns non-null.
    LaunchedEffect(Unit) { Outside.learnMakers(ctx, aps.take(60).map { it.bssid }) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            T("Back", 15, C.accent, FontWeight.SemiBold, Modifier.clickable(onClick = back).padding(top = 8.dp, end = 16.dp, bottom = 8.dp))
            Column(Modifier.weight(1f)) {
                T(name, 20, weight = FontWeight.Bold)
                // Height is width divided by aspect, and both are converted from metres to feet.
                // For example, widthM 12 and aspect 1.5 give 12 × 3.28084 ≈ 39 ft and 8 × 3.28084
                // ≈ 26 ft. The size part is left out when widthM is 0 or less.
                T(Store.stamp(s.created) + " - " + s.ssid.ifBlank { "Wi-Fi" } + (if (s.widthM > 0f) " - plan is about " + (s.widthM * 3.28084f).roundToInt() + " ft x " + (s.widthM / s.aspect * 3.28084f).roundToInt() + " ft" else ""), 13, C.muted)
            }
            T("Rename", 14, C.accent, FontWeight.SemiBold, Modifier.clickable { rename = true }.padding(8.dp))
        }
        // The "Connected" chip maps to band "all", which shows the main heat map.
        if (tech) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { Chip("Connected", band == "all") { band = "all" } ; listOf("2.4", "5", "6").forEach { Chip("$it GHz", band == it) { band = it } } }
        if (satBmp != null) MapStyleRow()
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The weak-spot marker appears only in the simple view, and only when something was
            // covered and the weakest reading is below -67. For example, a weakest of -72 places a
            // marker at (weakX, weakY), while -60 passes null.
            PlanBox(Modifier.weight(1f).height(300.dp).clip(RoundedCornerShape(18.dp)).background(C.surface).padding(8.dp), photo, s.aspect, heatImage, s.taps, if (tech || main.covered <= 0 || main.weakest >= -67) null else Offset(main.weakX, main.weakY))
            Column(Modifier.width(104.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Grades A and B use the good colour and C uses the fair colour. Any other grade
                // string falls to the poor colour.
                Card(Modifier.fillMaxWidth(), pad = 12) { T("Overall", 12, C.muted) ; T(main.grade, 44, when (main.grade) { "A", "B" -> C.good ; "C" -> C.fair ; else -> C.poor }, FontWeight.Bold) ; T(main.gradeWord, 12, C.muted) }
                Card(Modifier.fillMaxWidth(), pad = 12) { listOf(Color(HEAT_GOOD) to (if (tech) "-50 dBm" else "Strong"), Color(HEAT_FAIR) to (if (tech) "-67" else "Okay"), Color(HEAT_POOR) to (if (tech) "-85" else "Weak")).forEach { (color, label) -> Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) { Box(Modifier.size(14.dp).clip(RoundedCornerShape(4.dp)).background(color)) ; Spacer(Modifier.width(8.dp)) ; T(label, 13, weight = FontWeight.Medium) } } }
            }
        }
        // Shown only when a single band is picked and its heat map covered nothing.
        if (tech && band != "all" && heat.covered == 0) T("No " + band + " GHz readings for this network. Per-band maps come from full scans, which Android limits to a few per minute - walk more slowly for more of them.", 13, C.muted)
        if (!tech) {
            Label("What we found")
            Card(Modifier.fillMaxWidth()) { T(head, 16, weight = FontWeight.SemiBold) ; T(body, 14, C.muted) }
            // Coverage is a fraction, so 0.5 means half the plan.
            if (main.coverage < 0.5f) Card(Modifier.fillMaxWidth()) { T("Less than half of the plan was covered. Walk the rest of the building for a fuller picture.", 14, C.muted) }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Card(Modifier.weight(1f), pad = 12) { T("${(heat.coverage * 100).roundToInt()}%", 20, weight = FontWeight.Bold) ; T("covered", 12, C.muted) }
                // "--" replaces the weakest value when nothing was covered.
                Card(Modifier.weight(1f), pad = 12) { T(if (heat.covered > 0) heat.weakest.toString() else "--", 20, weight = FontWeight.Bold) ; T("weakest, dBm", 12, C.muted) }
                Card(Modifier.weight(1f), pad = 12) { ResultsHeatGoodShare(heat) }
                Card(Modifier.weight(1f), pad = 12) { ResultsPlacedReadings(s) }
            }
            Card(Modifier.fillMaxWidth(), pad = 12) {
                Row { T("Access point", 12, C.muted, FontWeight.SemiBold, Modifier.weight(1.7f)) ; T("Band", 12, C.muted, FontWeight.SemiBold, Modifier.weight(0.7f)) ; T("Channel", 12, C.muted, FontWeight.SemiBold, Modifier.weight(1f)) ; T("Best", 12, C.muted, FontWeight.SemiBold, Modifier.weight(0.6f)) }
                if (aps.isEmpty()) T("No full scan finished during this survey.", 13, C.muted, mod = Modifier.padding(top = 8.dp))
                // Built from all access points, not just the 25 listed, so shared channels are
                // counted across the whole scan.
                val same = aps.filter { it.ssid == s.ssid }
                aps.take(25).forEach { network ->
                    // A channel is highlighted when two or more access points of the surveyed network use it
                    val shared = network.ssid == s.ssid && same.count { it.freq == network.freq } > 1
                    Row(Modifier.padding(top = 8.dp)) {
                        Column(Modifier.weight(1.7f)) {
                            T(network.ssid.ifBlank { "(hidden)" }, 13, weight = if (network.ssid == s.ssid) FontWeight.Bold else FontWeight.Normal)
                            T(network.bssid + "  " + security(network.caps), 11, C.muted)
                            Outside.maker(network.bssid)?.let { maker -> T(maker, 11, C.muted) }
                        }
                        T(net.cydaria.sentinel.band(network.freq), 13, mod = Modifier.weight(0.7f))
                        T("${channel(network.freq)} / ${widthMhz(network.width)}", 13, if (shared) C.fair else C.text, if (shared) FontWeight.Bold else FontWeight.Normal, Modifier.weight(1f))
                        T(network.level.toString(), 13, mod = Modifier.weight(0.6f))
                    }
                }
                // Shown when any frequency in same has more than one entry.
                if (same.groupBy { it.freq }.any { it.value.size > 1 }) T("Highlighted channels are shared by more than one of this network's access points.", 12, C.muted, mod = Modifier.padding(top = 8.dp))
            }
        }
        val speedNow = speedLines(s.speed)
        Card(Modifier.fillMaxWidth(), onClick = speed, pad = 14) {
            T("Speed check", 16, weight = FontWeight.SemiBold)
            if (speedNow.isEmpty()) T("Measure the internet speed here and add it to this report", 13, C.muted)
            else speedNow.filter { !it.first.startsWith("M-Lab test") }.forEach { (label, value) -> Row(Modifier.fillMaxWidth().padding(top = 6.dp)) { T(label, 13, C.muted, mod = Modifier.weight(1f)) ; T(value, 13, weight = FontWeight.SemiBold) } }
        }
        // CSV export is offered only in the technical view, while the PDF is always offered and is
        // built with main.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) { if (tech) Btn("Export CSV", Modifier.weight(1f), false) { shareCsv(ctx, s) } ; Btn("Share PDF report", Modifier.weight(1f)) { sharePdf(ctx, s, main) } }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The progress message is set before the coroutine starts. It is then replaced by
            // the outcome resultsBackup reports.
            Btn("Back up to my account", Modifier.weight(1f), false) { startBackup(needAccount, scope, cloudMsg, ctx, s) }
            Btn("Ask a technician", Modifier.weight(1f), false) { if (Cloud.token == null) needAccount() else { asking = true } }
        }
        // Remembered once, this holds another survey that is in progress, ignoring this one.
        val current = remember { Store.inProgress(ctx)?.takeIf { it.id != s.id } }
        // The fourth argument ties the button to there being no other survey in progress. When
        // clicked, the survey is marked not done and saved before resume is called.
        Btn("Continue this survey", Modifier.fillMaxWidth(), false, current == null) { s.done = false ; Store.save(ctx, s) ; resume(s) }
        T(if (current != null) "Finish or discard \"" + current.name + "\" first - one survey can be in progress at a time." else "Walk more of the building and add it to this survey. It stays in the history either way.", 12, C.muted)
        cloudMsg.value?.takeIf { it.isNotBlank() }?.let { T(it, 13, C.muted) }
        if (Cloud.token == null) T("Backing up and asking a technician need a free account.", 12, C.muted)
        // Toggling changes only this screen's state, not Prefs. Band is reset so the map returns
        // to main.
        T(if (tech) "Show simple view" else "Show technical details", 14, C.accent, FontWeight.SemiBold, Modifier.fillMaxWidth().clickable { tech = !tech ; band = "all" }.padding(8.dp), TextAlign.Center)
    }
    // txt is remembered inside the if, so it starts empty each time the dialog opens. Send does
    // nothing, and the dialog stays open, until the trimmed text has at least 3 characters. After
    // that, the message shows progress and is then replaced by the outcome resultsAsk reports.
    if (asking) { val txtState = remember { mutableStateOf("") } ; var txt by txtState ; AlertDialog(onDismissRequest = { asking = false }, confirmButton = { T("Send", 15, C.accent, FontWeight.Bold, Modifier.clickable { if (txt.trim().length >= 3) { asking = false ; cloudMsg.value = "Sending..." ; scope.launch { resultsAsk(ctx, s, txtState, cloudMsg) } } }.padding(12.dp)) }, dismissButton = { T("Cancel", 15, C.text, FontWeight.Bold, Modifier.clickable { asking = false }.padding(12.dp)) }, title = { T("Ask a technician", 18, weight = FontWeight.Bold) }, text = { Column { T("Brightlake Networks will get this survey and contact you by phone or email.", 13, C.muted) ; OutlinedTextField(txt, { txt = it }, label = { T("How can we help?", 13) }, minLines = 3) } }) }
    // A blank entry closes the dialog without changing anything. Otherwise the trimmed name is
    // stored on the survey, copied into name so the header updates, and saved.
    if (rename) { var txt by remember { mutableStateOf(name) } ; AlertDialog(onDismissRequest = { rename = false }, confirmButton = { T("Save", 15, C.accent, FontWeight.Bold, Modifier.clickable { if (txt.isNotBlank()) { s.name = txt.trim() ; name = s.name ; Store.save(ctx, s) } ; rename = false }.padding(12.dp)) }, dismissButton = { T("Cancel", 15, C.text, FontWeight.Bold, Modifier.clickable { rename = false }.padding(12.dp)) }, title = { T("Rename survey", 18, weight = FontWeight.Bold) }, text = { OutlinedTextField(txt, { txt = it }, singleLine = true) }) }
}
