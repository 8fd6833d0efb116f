/*
 * Runs a walking Wi-Fi survey on one screen, with several looping effects that all mutate the same
 * Survey. Every half second it appends a sample while connected, every 30 s it requests a scan and
 * keeps each new result, and every 1.5 s it rebuilds the heat map once there are two taps. Points
 * come from taps on the shown plan and, when the survey has geo data, from createLocationEffect,
 * which shares the lastFix, fixOffset and brk arrays with the tap handler and bumps fixTick per auto
 * tap. The survey is autosaved every 5 s and saved again on leaving unless Finish or Discard set
 * the discarded flag first.
 */
package net.cydaria.sentinel

import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// ------------------------------------------------------------------ run survey

/**
 * The walking survey. Records the Wi-Fi strength while you walk; your position comes from taps on
 * the plan, or from the phone's location when the survey is geo-referenced. The app blends the
 * readings into a strength map.
 */
@Composable
fun RunSurvey(
    mon: WifiMonitor, s: Survey, granted: Boolean,
    ask: () -> Unit, cancel: () -> Unit, done: (String) -> Unit
) {
    // Captured by the autosave loop and the dispose-time save, so both write with this
    // composition's context.
    val ctx = LocalContext.current
    // A non-null geo switches on location mode: it wires GPS, shows the heading, changes the hint
    // text and makes taps reset the fix arrays.
    val geo = s.geo

    // GPS: how much to trust the last fix, when it came and whether it fell outside the building.
    val gpsAccS = remember { mutableStateOf<Float?>(null) }
    val gpsAcc by gpsAccS
    // Wall-clock milliseconds of the last fix, compared with now against an 8 s window to decide
    // whether the fix is recent.
    val gpsAtS = remember { mutableStateOf(0L) }
    val gpsAt by gpsAtS
    val gpsOutsideS = remember { mutableStateOf(false) }
    val gpsOutside by gpsOutsideS
    // Plain arrays rather than state, so the location listener and the tap handler can share
    // coordinates without recomposing; NaN marks no fix yet.
    val lastFix = remember { floatArrayOf(Float.NaN, Float.NaN) }
    val fixOffset = remember { floatArrayOf(0f, 0f) }
    // The arrays and the tap list aren't observed by Compose, so this counter is bumped per auto
    // tap and read by the plan to force a redraw.
    val fixTickS = remember { mutableIntStateOf(0) }
    val fixTick by fixTickS
    // Break the line before the next point; set when the walk resumes with taps already in it.
    val brk = remember { booleanArrayOf(s.taps.isNotEmpty()) }
    // Taken once when the screen first composes, so the header keeps saying "Continuing" even if
    // undo later empties the taps.
    val continuing = remember { s.taps.isNotEmpty() }
    // Set once the survey is finished or discarded, so leaving the screen doesn't save it again.
    val discarded = remember { booleanArrayOf(false) }

    if (geo != null) {
        // Keyed on granted, so granting permission disposes and reruns the wiring; the effect's
        // dispose action removes the listener.
        createLocationEffect(ctx, granted, s, lastFix, fixOffset, geo, brk, gpsAtS, gpsAccS, gpsOutsideS, fixTickS)
    }
    // Keep the screen on while surveying.
    val view = LocalView.current
    // Keyed on Unit so it runs once, and the flag is cleared whenever the screen leaves.
    DisposableEffect(Unit) {
        view.keepScreenOn = true
        KeepScreenOnDispose(view)
    }
    // Autosave every 5 s, written off the main thread.
    LaunchedEffect(Unit) {
        // Cleared on entry; only Finish sets it back to true, just before its final save.
        s.done = false
        while (true) {
            // Serialised here on the composition's thread, where the other loops also add to the
            // lists, and only the finished string is handed to the IO dispatcher. The write holds
            // discarded's lock and is skipped once Finish or Discard has run, so a stale copy
            // neither overwrites the finished save nor brings back a deleted file.
            val json = s.toJson().toString()
            withContext(Dispatchers.IO) { synchronized(discarded) { if (!discarded[0]) saveSurveyText(ctx, s, json) } }
            // The first save happens straight away, then every 5 s until the effect is cancelled
            // on leaving.
            delay(5_000)
        }
    }

    // Save a half-built walk when the screen goes away any other way than Finish or Discard.
    DisposableEffect(Unit) {
        // Finish and Discard both set discarded, so this neither overwrites the finished save
        // nor recreates a deleted file.
        SaveOnDispose(discarded, ctx, s)
    }

    // Bumped on every tap and undo and read in the plan Box, because changes to s.taps alone don't
    // trigger recomposition.
    val undoAgeS = remember { mutableIntStateOf(0) }
    var undoAge by undoAgeS
    var heat by remember { mutableStateOf<Heat?>(null) }
    var heatImg by remember { mutableStateOf<ImageBitmap?>(null) }
    var leave by remember { mutableStateOf(false) }

    // Decoded once per screen; null if the survey has no plan path or the decode fails.
    val planBmp = remember { s.plan?.let { BitmapFactory.decodeFile(it)?.asImageBitmap() } }
    // The satellite photo for the same place, decoded once like the plan.
    val satBmp = remember { s.sat?.let { BitmapFactory.decodeFile(it)?.asImageBitmap() } }
    // Falls back to the plan whenever there is no decoded satellite photo, whatever the preference
    // says.
    val useSat = Prefs.satellite && satBmp != null
    val shown = if (useSat) satBmp else planBmp

    // Back asks before leaving the walk.
    BackHandler { leave = true }

    LaunchedEffect(Unit) {
        while (true) {
            val live = mon.live
            if (live.connected) {
                // One sample every half second while connected.
                s.samples.add(Sample(System.currentTimeMillis(), live.rssi))
                // Name the survey after the first network seen.
                if (s.ssid.isBlank()) s.ssid = live.ssid
            }
            // At two samples a second while connected, a 10-minute walk adds about 1,200 samples.
            delay(500)
        }
    }

    LaunchedEffect(Unit) {
        // Only requests the scan; results arrive through mon.lastScan, which drives the effect
        // below.
        while (true) { mon.requestScan(); delay(30_000) }
    }

    // Reruns only when the timestamp changes, so one scan is recorded once; on entry it also
    // records a scan the monitor already holds.
    LaunchedEffect(mon.lastScan) {
        // lastScan == 0 is the monitor before its first scan, and there is nothing real to hold.
        if (mon.lastScan > 0) s.scans.add(ScanSnap(mon.lastScan, mon.nets))
    }

    LaunchedEffect(Unit) {
        while (true) {
            // Fewer than two taps gives no path to blend, so the overlay is cleared instead.
            if (s.taps.size >= 2) {
                // The blend runs on the Default dispatcher over a copy taken here, where the other
                // loops add to the lists, and the result is assigned back on the composition's
                // thread.
                val copy = Survey.fromJson(s.toJson())
                val hm = withContext(Dispatchers.Default) { computeSurveyHeat(copy) }
                heat = hm
                heatImg = heatBitmap(hm).asImageBitmap()
            } else {
                heat = null
                heatImg = null
            }
            // The map can therefore lag a new tap by up to 1.5 s plus the compute time.
            delay(1_500)
        }
    }

    val live = mon.live
    val q = if (live.connected) quality(live.rssi) else Q.NONE
    // Arguments are passed as geo[1] then geo[0]; both are null without geo.
    val heading = rememberHeading(geo?.get(1), geo?.get(0))

    Column(
        Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                T(live.ssid.ifBlank { "Walk survey" }, 20, weight = FontWeight.Bold)
                T(
                    (if (continuing) "Continuing this survey" else "Walk survey in progress") +
                        " - saved as you go - app 2.0.36",
                    13, C.muted
                )
            }

            // Big live reading so you know it's working while you walk.
            Row(
                Modifier.clip(RoundedCornerShape(50)).background(C.surface).padding(horizontal = 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(Modifier.size(10.dp).clip(CircleShape).background(qColor(q)))
                Spacer(Modifier.width(8.dp))
                T(
                    when {
                        !live.connected -> "No Wi-Fi"
                        Prefs.tech -> "${live.rssi} dBm"
                        else -> q.word
                    },
                    14, weight = FontWeight.SemiBold
                )
            }
        }

        Card(Modifier.fillMaxWidth(), C.surface2, pad = 12) {
            // A fix or geo tap older than 8 s counts as stale, so the hint falls through to the
            // tap-the-plan advice.
            val recentFix = System.currentTimeMillis() - gpsAt < 8_000
            // Converted from metres to feet: an accuracy of 5 gives 16.4, rounded to 16 ft.
            val ft = gpsAcc?.let { (it * 3.28084f).roundToInt() }
            T(
                when {
                    !live.connected -> "Connect to the Wi-Fi you want to map. Readings are paused."
                    geo != null && !granted -> "Location access is off, so the app can't find you " +
                        "by itself. Tap the plan where you are each time you stop or turn."
                    geo != null && gpsAcc == null ->
                        "Finding you... If nothing happens in a few seconds, tap the plan where " +
                        "you are standing."
                    geo != null && gpsOutside && recentFix ->
                        "Your location is outside this building's outline. Walk inside, or tap " +
                        "the plan where you are."
                    // gpsAcc can't be null here because the branch above caught that case; 12 m is
                    // about 39 ft.
                    geo != null && recentFix && gpsAcc!! <= 12f ->
                        "Tracking you automatically (within about $ft ft). " +
                        "Just walk through every room - the map fills in by itself. " +
                        "If the dot is in the wrong place, tap where you really are."
                    // Any remaining geo case, whether stale or coarse, asks for taps and shows the
                    // accuracy only if the fix is recent.
                    geo != null ->
                        "The phone can't locate you well in here" +
                            (if (ft != null && recentFix) " (only within about $ft ft)" else "") +
                            ". Tap the plan where you are each time you stop or turn. " +
                        "It often improves after a minute, or near a window."
                    // Without geo, the advice depends only on how many taps exist.
                    s.taps.isEmpty() -> "Stand still and tap the plan where you are standing now."
                    s.taps.size == 1 -> "Now walk in a straight line. When you stop or turn, tap where you are."
                    else -> "Keep going: walk slowly, tap each time you stop or turn. Cover every room."
                },
                15, weight = FontWeight.Medium
            )
        }

        CompassRow(heading, Prefs.compass) { Prefs.saveCompass(it) }

        // Only when there's a satellite photo to switch to.
        if (satBmp != null) MapStyleRow()

        // The plan (or satellite photo) with the heat map over it, and tap support.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // Read so that undo and new fixes redraw the plan.
            undoAge
            // Reading both counters here subscribes the plan to them, so taps, undos and fixes
            // redraw it.
            fixTick
            PlanBox(
                Modifier.fillMaxSize().clip(RoundedCornerShape(18.dp)).background(C.surface).padding(8.dp),
                shown, s.aspect, heatImg, s.taps.toList(),
                heading = if (geo != null) heading else null,
                light = useSat,
                onTap = SurveyTapHandler(geo, lastFix, fixOffset, s, brk, gpsAtS, undoAgeS),
            )
        }

        // Progress: a plain-language read of how much of the floor has been covered.
        val cov = heat?.coverage ?: 0f
        // Coverage 0.45, for example, reads "About half the floor mapped"; with fewer than two
        // taps coverage is ignored.
        val covLabel = when {
            s.taps.size < 2 -> "Tap twice to start the map"
            cov < 0.30f -> "Just started"
            cov < 0.60f -> "About half the floor mapped"
            cov < 0.85f -> "Most of the floor mapped"
            else -> "Nearly everything mapped"
        }
        // Once the GPS trail has added any point, the count is labelled points rather than taps.
        val autoPlus = geo != null && s.taps.any { it.auto }
        val tapsLabel = "${s.taps.size}" + (if (autoPlus) " points" else " taps")

        Row(verticalAlignment = Alignment.Top) {
            T(covLabel, 14, weight = FontWeight.SemiBold, mod = Modifier.weight(1f))
            T(tapsLabel, 14, C.muted)
        }
        Box(
            Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(50)).background(C.surface2)
        ) {
            // The width is clamped to at least 2%, so zero coverage still shows a sliver of the
            // bar.
            Box(
                Modifier.fillMaxWidth(cov.coerceIn(0.02f, 1f)).height(8.dp)
                    .clip(RoundedCornerShape(50)).background(C.accent)
            )
        }

        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Without location permission in geo mode, Undo is replaced by the permission request.
            if (geo != null && !granted) {
                Btn("Allow location", Modifier.weight(1f), primary = false) { ask() }
            } else {
            // Undo names what was actually made: a point on the GPS trail, a tap on the plan.
            val lastKind = if (s.taps.lastOrNull()?.auto == true) "Undo last point" else "Undo last tap"
            // If the removed tap started a break, brk is set again so the next point still starts
            // a new line.
            Btn(lastKind,
                Modifier.weight(1f),
                primary = false,
                enabled = s.taps.isNotEmpty()
            ) { if (s.taps.isNotEmpty()) { if (s.taps.removeAt(s.taps.lastIndex).brk) brk[0] = true; undoAge++ } }
            }
            // Needs at least two taps, the same minimum the heat map uses.
            Btn("Finish and save", Modifier.weight(1.4f), enabled = s.taps.size >= 2) {
                // done is set before the save so the written file is marked finished, then
                // discarded stops the dispose-time save.
                synchronized(discarded) {
                    s.done = true
                    Store.save(ctx, s)
                    discarded[0] = true
                }
                done(s.id)
            }
        }
    }

    // Back during a walk: ask before anything is thrown away.
    if (leave) AlertDialog(
        onDismissRequest = { leave = false },
        title = { T("Leave this walk?", 18, C.text, FontWeight.Bold) },
        text = { T("Save it now and you can pick up where you left off later, from Walk again.", 14) },
        confirmButton = {
            T("Save for later", 15, C.accent, FontWeight.Bold,
                Modifier.clickable { leave = false; Store.save(ctx, s); cancel() }.padding(12.dp))
        },
        dismissButton = {
            Row {
                // Discard sets the flag before deleting, so leaving the screen doesn't write the
                // survey back.
                T("Discard", 15, C.poor, FontWeight.Bold,
                    Modifier.clickable { leave = false
                        synchronized(discarded) {
                            discarded[0] = true // the file is deleted below; don't save it again on leaving
                            Store.delete(ctx, s)
                        }
                        cancel() }.padding(12.dp))
                // Only closes the dialog; the walk and all its loops carry on.
                T("Keep surveying", 15, C.text, FontWeight.Bold,
                    Modifier.clickable { leave = false }.padding(12.dp))
            }
        }
    )
}
