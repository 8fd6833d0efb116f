/*
 * Shows a full-screen Wi-Fi signal meter driven by the monitor's live reading: an animated needle
 * dial, a beep whose timing follows the signal level, best and worst readings, and a one-minute
 * graph. All state lives in the composable. Peak, low and history are remembered values that the
 * effects write and the canvases read. Each recomposition reads mon.live afresh, while the
 * sampling and beeping loops run for as long as the screen stays composed.
 */
package net.cydaria.sentinel

import android.graphics.Paint
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

@Composable
fun MeterScreen(mon: WifiMonitor, back: () -> Unit) {
    val live = mon.live
    val view = LocalView.current
    // Keeps the display awake while the meter is on screen and clears the flag when it leaves
    // composition, so the setting does not carry over to other screens.
    DisposableEffect(Unit) {
        view.keepScreenOn = true
        KeepScreenOnDisposable(view)
    }

    // A disconnected link drives the needle to level 0, the start of the dial.
    val target = if (live.connected) pct(live.rssi) else 0f
    // A damping ratio below 1 makes the spring overshoot slightly, so the needle wobbles like a
    // physical gauge before it settles.
    val needle by animateFloatAsState(target, spring(dampingRatio = 0.55f, stiffness = 200f), label = "needle")

    // -127 and 0 act as "no reading yet" markers. Both the dial and the stat cards test for these
    // exact values.
    var peak by remember { mutableIntStateOf(-127) }
    var low by remember { mutableIntStateOf(0) }
    val history = remember { mutableStateListOf<Int>() }

    // Keyed on rssi and connected, so this runs once per changed reading. A repeated identical
    // value would not alter peak or low anyway.
    LaunchedEffect(live.rssi, live.connected) {
        if (live.connected) {
            if (live.rssi > peak) peak = live.rssi
            if (low == 0 || live.rssi < low) low = live.rssi
        }
    }
    // One sample every 500 ms, the last 120 kept for the graph.
    LaunchedEffect(Unit) {
        // The loop ends when the screen leaves composition, because its coroutine is cancelled at
        // delay. Disconnected samples are stored as -100, so gaps appear as dips instead of breaks
        // in the graph.
        while (true) {
            val v = mon.live
            history.add(if (v.connected) v.rssi else -100)
            if (history.size > 120) history.removeAt(0)
            delay(500)
        }
    }

    // rememberUpdatedState lets the long-running beep loop below read the latest level and on/off
    // state without being restarted on every reading.
    val curLevel by rememberUpdatedState(target)
    val curOn by rememberUpdatedState(Prefs.beep && live.connected)
    val beeper = remember { Beeper() }
    DisposableEffect(Unit) { onDispose { beeper.release() } }
    LaunchedEffect(Unit) {
        withContext(Dispatchers.Default) {
            while (isActive) {
                // When beeping is on, the loop beeps and then waits for the gap Beeper returns for
                // the current level. When it is off, it polls every 200 ms so it notices quickly
                // when beeping turns back on.
                if (curOn) { beeper.beep(curLevel); delay(beeper.gapMs(curLevel)) }
                else delay(200)
            }
        }
    }

    val q = if (live.connected) quality(live.rssi) else Q.NONE
    val text = C.text; val muted = C.muted; val face = C.surface; val line = C.line
    val good = C.good; val fair = C.fair; val poor = C.poor; val accent = C.accent

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            T("Back", color = accent, size = 15, weight = FontWeight.SemiBold,
                mod = Modifier.clickable { back() }.padding(end = 16.dp, top = 8.dp, bottom = 8.dp))
            T("Signal meter", size = 22, weight = FontWeight.Bold)
        }

        T(
            if (live.connected) (live.ssid.ifBlank { "Connected network" }) +
                (if (Prefs.tech) "  -  ${band(live.freq)} GHz, channel ${channel(live.freq)}" else "")
            else "Connect to the Wi-Fi network you want to measure",
            color = muted, size = 15,
        )

        Card(Modifier.fillMaxWidth(), pad = 12) {
            Canvas(Modifier.fillMaxWidth().aspectRatio(1.55f)) {
                val w = size.width; val h = size.height
                val cx = w / 2f; val cy = h * 0.92f
                val r = h * 0.78f
                val arcSize = Size(r * 2, r * 2)
                val tl = Offset(cx - r, cy - r)
                val stroke = Stroke(width = h * 0.06f)

                // Maps a 0..1 level onto the 110 degree dial starting at 215 degrees.
                fun angle(p: Float) = 215f + 110f * p
                // Converts a level and a radius to a point on the dial. Canvas y grows downward,
                // so angle(0.5) = 270 degrees points straight up, and the dial runs from 215 to
                // 325 degrees.
                fun pt(p: Float, rad: Float): Offset {
                    val a = Math.toRadians(angle(p).toDouble())
                    return Offset(cx + rad * kotlin.math.cos(a).toFloat(), cy + rad * kotlin.math.sin(a).toFloat())
                }
                // The dial is split into three coloured bands at the levels for -72 and -60 dBm.
                // Each sweep is its share of 110 degrees, and the three bands together cover the
                // whole dial.
                val pPoor = pct(-72); val pFair = pct(-60)
                drawArc(poor, angle(0f), 110f * pPoor, false, tl, arcSize, style = stroke)
                drawArc(fair, angle(pPoor), 110f * (pFair - pPoor), false, tl, arcSize, style = stroke)
                drawArc(good, angle(pFair), 110f * (1f - pFair), false, tl, arcSize, style = stroke)

                val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = muted.toArgb(); textSize = h * 0.06f; textAlign = Paint.Align.CENTER }
                // Ticks run every 5 dBm from -95 to -35. Multiples of 10 (-90, -80, ...) get a
                // longer, thicker tick and a label at 0.74 of the radius. The label baseline drops
                // by a third of the text size so the number sits roughly centred on that point.
                for (d in -95..-35 step 5) {
                    val p = pct(d); val major = d % 10 == 0
                    drawLine(text, pt(p, r * 0.93f), pt(p, r * if (major) 0.84f else 0.88f), strokeWidth = if (major) 3f else 1.5f)
                    if (major) {
                        val lp = pt(p, r * 0.74f)
                        drawContext.canvas.nativeCanvas.drawText(d.toString(), lp.x, lp.y + tp.textSize / 3f, tp)
                    }
                }
                // The same Paint is reused for the unit label, so this smaller size must be set
                // after the tick labels are drawn.
                tp.textSize = h * 0.055f
                drawContext.canvas.nativeCanvas.drawText("dBm", cx, cy - r * 0.42f, tp)

                // Marker for the best reading so far, just outside the dial.
                if (peak > -127) {
                    val pp = pct(peak)
                    drawLine(accent, pt(pp, r * 1.0f), pt(pp, r * 1.07f), strokeWidth = 5f, cap = StrokeCap.Round)
                }
                // The needle is drawn before the two hub circles so the hub covers its base.
                drawLine(text, Offset(cx, cy), pt(needle, r * 0.96f), strokeWidth = 5f, cap = StrokeCap.Round)
                drawCircle(text, h * 0.045f, Offset(cx, cy))
                drawCircle(face, h * 0.02f, Offset(cx, cy))
            }
        }

        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            T(if (live.connected) q.word else "No signal", color = qColor(q), size = 34, weight = FontWeight.Bold)
            T(if (live.connected) "${live.rssi} dBm" else "--", color = C.text, size = 20, weight = FontWeight.SemiBold)
        }

        Card(Modifier.fillMaxWidth(), pad = 14) {
            T("Walk around slowly and watch the needle to find the spot with the best signal.", color = C.muted, size = 13)
        }

        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            Card(Modifier.weight(1f), pad = 12) {
                T(if (peak > -127) peak.toString() else "--", size = 20, weight = FontWeight.Bold)
                T("best, dBm", color = C.muted, size = 12)
            }
            Card(Modifier.weight(1f), pad = 12) {
                T(if (low != 0) low.toString() else "--", size = 20, weight = FontWeight.Bold)
                T("worst, dBm", color = C.muted, size = 12)
            }
            // Reset restores the "no reading" markers and empties the graph, which stays blank
            // until two new samples arrive.
            Card(Modifier.weight(1f), onClick = {
                peak = -127
                low = 0
                history.clear()
            }, pad = 12) {
                T("Reset", color = C.accent, size = 20, weight = FontWeight.Bold)
                T("tap to clear", color = C.muted, size = 12)
            }
        }

        Card(Modifier.fillMaxWidth(), pad = 12) {
            T("Last minute", color = C.muted, size = 12)
            Canvas(Modifier.fillMaxWidth().height(70.dp).padding(top = 6.dp)) {
                val h = size.height
                // A reference line at the -67 dBm level. Values are drawn as 1 - level because
                // canvas y grows downward.
                drawLine(line, Offset(0f, h * (1 - pct(-67))), Offset(size.width, h * (1 - pct(-67))), strokeWidth = 1.5f)
                if (history.size > 1) {
                    val path = Path()
                    // Point i is placed at i/119 of the width, so a full buffer of 120 samples
                    // spans the whole width. Fewer samples fill only the left part of the graph.
                    history.forEachIndexed { i, v ->
                        val x = size.width * i / 119f
                        val y = h * (1 - pct(v))
                        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                    }
                    drawPath(path, accent, style = Stroke(width = 4f, cap = StrokeCap.Round))
                }
            }
        }
        // Link speed and BSSID are shown only with technical details enabled and a live
        // connection.
        if (Prefs.tech && live.connected)
        T(
            "Link speed ${live.linkMbps} Mbps  -  BSSID ${live.bssid}",
            color = C.muted, size = 13, mod = Modifier.fillMaxWidth(), align = TextAlign.Center,
        )
    }
}
