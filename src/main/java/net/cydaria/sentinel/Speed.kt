/*
 * Shows a speed-check screen that runs an internet speed test and, when a survey id is given,
 * saves the result with that survey. While the screen is open, a loop samples latency once a
 * second and files each sample as idle or busy, depending on a shared flag that the test sets.
 * When a run finishes, the idle statistics and the busy median are written into the result JSON
 * and timestamped. `speedLines` then turns that JSON into labelled rows. A dialog loads the server
 * list for the current provider, and the chosen server is kept in `Prefs`.
 */
package net.cydaria.sentinel

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.math.abs

/** Rounds to one decimal place. */
fun r1(d: Double): Double = Math.round(d * 10) / 10.0

/** The numbers a finished speed test gives, as labelled lines.
 *  Missing fields are skipped. */
fun speedLines(sp: JSONObject?): List<Pair<String, String>> {
    if (sp == null) return emptyList()
    // A value counts only if the key exists, is not JSON null and converts to a number:
    // `optDouble` gives NaN for text such as "x", and that becomes null, so the row is skipped.
    fun num(o: JSONObject, k: String) = if (o.has(k) && !o.isNull(k)) o.optDouble(k).takeIf { !it.isNaN() } else null
    val out = mutableListOf<Pair<String, String>>()
    num(sp, "linkMbps")?.let { out.add("Wi-Fi link speed" to "%.0f Mbps".format(it)) }
    num(sp, "pingMs")?.let { p ->
        val tail = listOfNotNull(
            num(sp, "pingBestMs")?.let { "best %.0f".format(it) },
            num(sp, "pingWorstMs")?.let { "worst %.0f".format(it) },
            num(sp, "jitterMs")?.let { "jitter %.0f".format(it) },
        )
        // With pingMs 23.4, pingBestMs 18 and jitterMs 2.6 the value reads "23 ms (best 18, jitter
        // 3)". With no extras present the tail is empty and it reads just "23 ms".
        out.add("Latency to Air Sentinel server" to
            "%.0f ms".format(p) + if (tail.isEmpty()) "" else tail.joinToString(", ", " (", ")"))
    }
    // Stands alone and carries no best, worst or jitter figures.
    num(sp, "pingBusyMs")?.let { out.add("Latency while the test was running" to "%.0f ms".format(it)) }
    // Results with a tests array list each provider; older ones keep the M-Lab fields.
    sp.optJSONArray("tests")?.let { arr ->
        for (i in 0 until arr.length()) {
            // Each array element must be a JSON object, because `getJSONObject` throws otherwise.
            val t = arr.getJSONObject(i)
            // Entries without a provider name are labelled "Internet".
            val who = t.optString("provider", "Internet")
            num(t, "downMbps")?.let { out.add("$who download" to "%.1f Mbps".format(it)) }
            num(t, "upMbps")?.let { out.add("$who upload" to "%.1f Mbps".format(it)) }
            num(t, "rttMs")?.let { out.add("$who round-trip time" to "%.1f ms".format(it)) }
            // `optString` returns an empty string for a missing key, so an absent or blank server
            // adds no row.
            t.optString("server").takeIf { it.isNotBlank() }?.let { out.add("$who test server" to it) }
        }
        // Returning here means the M-Lab fields below are ignored whenever a tests array exists,
        // even an empty one.
        return out
    }
    num(sp, "mlabDownMbps")?.let { out.add("M-Lab download" to "%.1f Mbps".format(it)) }
    num(sp, "mlabUpMbps")?.let { out.add("M-Lab upload" to "%.1f Mbps".format(it)) }
    num(sp, "mlabRttMs")?.let { out.add("M-Lab round-trip time" to "%.1f ms".format(it)) }
    sp.optString("mlabServer").takeIf { it.isNotBlank() }?.let { out.add("M-Lab test server" to it) }
    return out
}

/**
 * Median, best, worst and jitter (mean change between successive samples)
 * of the given latency samples, or null when there are none.
 */
fun latencyStats(v: List<Double>): DoubleArray? {
    // An empty list gives null, which callers use to skip the stats line or the JSON fields.
    if (v.isEmpty()) return null
    var jitter = 0.0
    // With one sample the jitter stays 0. With [10, 14, 11] it is (4 + 3) / 2 = 3.5.
    if (v.size >= 2) {
        for (i in 1 until v.size) jitter += abs(v[i] - v[i - 1])
        jitter /= (v.size - 1)
    }
    // The list is known to be non-empty here, so the non-null assertion holds as long as
    // `HttpSpeed.median` returns a value for any non-empty list.
    val median = HttpSpeed.median(v)!!
    // Callers read the result by index: 0 median, 1 best (min), 2 worst (max), 3 jitter.
    return doubleArrayOf(median, v.min(), v.max(), jitter)
}

// ---- Speed check screen -----------------------------------------------------
// Runs the test and, when a survey is given, records the result with it.

@Composable
fun SpeedScreen(mon: WifiMonitor, surveyId: String?, back: () -> Unit) {
    val ctx = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    // Looked up again only when `surveyId` changes, and null when the screen is opened without a
    // survey.
    val survey = remember(surveyId) { surveyId?.let { Store.survey(ctx, it) } }

    // Provider and server choices come from `Prefs`, so they carry over between visits.
    val providerState = remember { mutableStateOf(Provider.of(Prefs.str("speed_provider", "mlab"))) }
    var provider by providerState
    val mlabChoiceState = remember { mutableStateOf(Prefs.str("mlab_choice")) }  // "" = nearest
    var mlabChoice by mlabChoiceState
    var mlabName by remember { mutableStateOf(Prefs.str("mlab_choice_name")) }
    // A stored value that is not numeric falls back to 0, which means the nearest server.
    val libreChoiceState = remember { mutableStateOf(Prefs.str("libre_choice", "0").toIntOrNull() ?: 0) }  // 0 = nearest
    var libreChoice by libreChoiceState
    var libreName by remember { mutableStateOf(Prefs.str("libre_choice_name")) }
    val runningState = remember { mutableStateOf(false) }
    var running by runningState
    val phaseState = remember { mutableStateOf("") }
    var phase by phaseState
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    // Starts from the survey's saved result, so an earlier measurement shows before any new run.
    val resultState = remember { mutableStateOf(survey?.speed) }
    var result by resultState
    // Opens the server dialog at the bottom of this function.
    var pick by remember { mutableStateOf(false) }

    // Latency to the Air Sentinel server, sampled once a second while the
    // screen is open.
    val nowState = remember { mutableStateOf<Double?>(null) }
    var now by nowState
    // False after any failed sample, which the card shows as "No answer".
    val reachState = remember { mutableStateOf(true) }
    var reach by reachState
    // The last 60 samples taken with no test running, and during a test.
    val idle = remember { ArrayList<Double>() }
    // Plain lists, not Compose state, so changing them does not redraw anything by itself; `tick`
    // does that.
    val busy = remember { ArrayList<Double>() }
    // Set while a test runs, so the loop below files its samples as busy.
    val testing = remember { booleanArrayOf(false) }
    // Bumped after every sample, whether it succeeded or not.
    val tickState = remember { mutableStateOf(0) }
    var tick by tickState
    // Runs for as long as the screen is in composition and is cancelled when it leaves.
    LaunchedEffect(Unit) {
        while (true) {
            // A null result means no answer; such samples are not stored in either list.
            val v = withContext(Dispatchers.IO) { pingProbe() }
            now = v
            reach = v != null
            if (v != null) {
                // The flag is read when the sample is stored, so a sample that spans the start or
                // end of a test may land in either list.
                val list = if (testing[0]) busy else idle
                list.add(v)
                // Dropping the oldest entry keeps each list to its 60 newest samples.
                if (list.size > 60) list.removeAt(0)
            }
            tick++
            delay(1_000)
        }
    }

    // Updates the shown choice, stores it and closes the dialog. An empty choice means M-Lab picks
    // the nearest server.
    fun setMlab(choice: String, name: String) {
        mlabChoice = choice
        mlabName = name
        Prefs.saveStr("mlab_choice", choice)
        Prefs.saveStr("mlab_choice_name", name)
        pick = false
    }

    // Same as `setMlab` for LibreSpeed, where id 0 stands for the nearest server.
    fun setLibre(choice: Int, name: String) {
        libreChoice = choice
        libreName = name
        Prefs.saveStr("libre_choice", choice.toString())
        Prefs.saveStr("libre_choice_name", name)
        pick = false
    }

    // One selectable row in the server dialog, with bold text and a "Selected" tag on the current
    // choice.
    @Composable
    fun Item(title: String, sub: String?, selected: Boolean, onClick: () -> Unit) {
        Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                T(title, 15, weight = if (selected) FontWeight.Bold else FontWeight.Normal)
                if (sub != null) T(sub, 12, C.muted)
            }
            if (selected) T("Selected", 12, C.accent, FontWeight.SemiBold)
        }
    }

    // System back is ignored while a test runs, matching the disabled Back text.
    BackHandler { if (!running) back() }

    // Keep the screen on while a test runs.
    DisposableEffect(running) {
        // The effect restarts whenever `running` changes. `onDispose` clears the flag before each
        // restart and when the screen leaves.
        view.keepScreenOn = running
        onDispose { view.keepScreenOn = false }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            T("Back", 15, if (running) C.muted else C.accent,
                FontWeight.SemiBold,
                Modifier.clickable(enabled = !running, onClick = back).padding(top = 8.dp, end = 16.dp, bottom = 8.dp))
            Column {
                T("Speed check", 22, weight = FontWeight.Bold)
                survey?.let { T("Saved with ${it.name}", 13, C.muted) }
            }
        }

        // Live latency to the Air Sentinel server.
        Card(Modifier.fillMaxWidth()) { SpeedLatencyContent(nowState, reachState, tickState, idle) }

        Label("Test the internet speed with")
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Tapping a chip while a test runs changes nothing.
            Provider.entries.forEach { p ->
                Chip(p.label, provider == p,
                    onClick = { if (!running) { provider = p; Prefs.saveStr("speed_provider", p.id) } })
            }
        }

        T(provider.note + " On a fast connection a test can use several hundred MB, so use Wi-Fi. The latency to the Air Sentinel server is recorded with every result.",
            13, C.muted)

        // Only these two providers let the user choose a server.
        if (provider == Provider.MLAB || provider == Provider.LIBRESPEED) {
            Card(Modifier.fillMaxWidth(), onClick = { if (!running) pick = true }, pad = 14) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        T("Test server", 13, C.muted)
                        T(if (provider == Provider.MLAB) { if (mlabChoice.isBlank()) "Nearest (automatic)" else mlabName }
                            else { if (libreChoice == 0) "Nearest (automatic)" else libreName },
                            16, weight = FontWeight.SemiBold)
                    }
                    T("Change", 14, C.accent, FontWeight.SemiBold)
                }
            }
        }

        // Calling it runs runSpeedTest with the screen's state, keeping other providers' results.
        val start = SpeedScreenAction(scope, nowState, reachState, tickState, idle, mon, busy, testing, survey,
            providerState, mlabChoiceState, phaseState, libreChoiceState, ctx, resultState, errorState, runningState)
        // While running, the label follows the phase text reported by the test.
        Btn(if (running) phase.ifBlank { "Working..." } else if (result == null) "Start speed check" else "Run it again",
            Modifier.fillMaxWidth(), enabled = !running, onClick = {
                running = true
                error = ""
                phase = "Measuring latency..."
                start()
            })
        if (error.isNotBlank()) T(error, 14, C.poor)

        // An empty list hides the result card entirely.
        val lines = speedLines(result)
        if (lines.isNotEmpty()) {
            Card(Modifier.fillMaxWidth()) {
                // `optLong` gives 0 when there is no time, and the line is then hidden.
                result?.optLong("t")?.takeIf { it > 0 }?.let { T("Measured ${Store.stamp(it)}", 12, C.muted) }
                for ((label, value) in lines) {
                    Row(Modifier.fillMaxWidth().padding(top = 10.dp), verticalAlignment = Alignment.Top) {
                        T(label, 14, C.muted, mod = Modifier.weight(1f)); T(value, 15, weight = FontWeight.SemiBold, mod = Modifier.weight(1f), align = TextAlign.End)
                    }
                }
            }
        }
        if (survey != null && lines.isNotEmpty()) T("This result is part of the survey: it is in the PDF report and in the backup to your account.", 13, C.muted)
    }

    if (pick) {
        // This state lives inside the `if`, so it starts fresh each time the dialog opens.
        val nearbyState = remember { mutableStateOf<List<Pair<String, String>>?>(null) }
        val nearby by nearbyState
        val allState = remember { mutableStateOf<List<LibreSpeed.Server>?>(null) }
        val all by allState
        val failedState = remember { mutableStateOf("") }
        val failed by failedState
        var filter by remember { mutableStateOf("") }
        var searching by remember { mutableStateOf(false) }
        // Loads the list that fits the current provider. Any exception becomes the message shown
        // at the end of the list.
        LaunchedEffect(provider) {
            withContext(Dispatchers.IO) { loadServers(providerState, nearbyState, allState, failedState) }
        }
        AlertDialog(onDismissRequest = { pick = false },
            confirmButton = {},
            dismissButton = {
                T("Close", 15, C.text, FontWeight.Bold, Modifier.clickable { pick = false }.padding(12.dp))
            },
            title = { TestServerTitle(providerState) },
            text = {
                Column {
                    // The search field appears only after "Search the list" is tapped and stays
                    // until the dialog closes.
                    if (provider == Provider.LIBRESPEED && searching) {
                        OutlinedTextField(filter, { filter = it }, Modifier.fillMaxWidth(),
                            label = { Text("Search") }, singleLine = true)
                    } else if (provider == Provider.LIBRESPEED) {
                        T("Search the list", 14, C.accent, FontWeight.SemiBold,
                            Modifier.clickable { searching = true }.padding(vertical = 8.dp))
                    }
                    Column(Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState())) {
                        if (provider == Provider.MLAB) {
                            Item("Nearest (automatic)", "M-Lab picks the closest server that is free", mlabChoice.isBlank()) { setMlab("", "") }
                            Label("Near you")
                            if (nearby == null && failed.isBlank()) T("Looking...", 13, C.muted)
                            nearby?.forEach { (site, name) ->
                                Item(name, "Server " + site.substring(5), mlabChoice == site) {
                                    setMlab(site, "$name (${site.substring(5)})")
                                }
                            }
                            Label("Somewhere else")
                            // Picking an area stores its key, so the test uses the nearest server
                            // within that area.
                            MLAB_AREAS.forEach { (metro, area) -> Item(area, null, mlabChoice == metro) { setMlab(metro, "Nearest in $area") } }
                        } else {
                            Item("Nearest (automatic)", "The server that answers fastest", libreChoice == 0) { setLibre(0, "") }
                            if (all == null && failed.isBlank()) T("Getting the list...", 13, C.muted)
                            // Matches the trimmed filter anywhere in the name, ignoring case; an
                            // empty filter shows every server.
                            all?.filter { filter.isBlank() || it.name.contains(filter.trim(), ignoreCase = true) }
                                ?.forEach { s -> Item(s.name, null, libreChoice == s.id) { setLibre(s.id, s.name) } }
                        }
                        // The error shows below whatever part of the list did load.
                        if (failed.isNotBlank()) T(failed, 13, C.poor)
                    }
                }
            })
    }
}
