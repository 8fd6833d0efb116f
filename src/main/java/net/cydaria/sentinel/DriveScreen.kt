/*
 * Runs a drive survey screen. While a drive is running, coroutine loops poll the registered cell
 * every 2 s, request Wi-Fi scans every 10 s and periodically hand cell and access-point keys to
 * Outside. A GPS listener adds one DrivePt per fix, carrying the latest cell dBm and the strongest
 * Wi-Fi level. An osmdroid MapView redraws the route as polylines coloured by signal quality, with
 * markers for located towers and access points. Every loop and the listener is keyed on the
 * running flag, so starting or stopping a drive starts or cancels them together, and stopping
 * saves any drive with at least two points through Store.
 */
package net.cydaria.sentinel

import android.content.Context
import android.graphics.Paint
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import android.telephony.CellIdentityNr
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoWcdma
import android.telephony.CellSignalStrengthNr
import android.telephony.TelephonyManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay
import org.json.JSONObject
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.TilesOverlay

/**
 * Builds the stable key for one cell, or null if any part is unusable. MCC and MNC are parsed to
 * Int, so for "lte", "310", "026", area 1234 and cid 56789 the key is "c:lte:310-26-1234-56789".
 * The leading zero of the MNC is dropped.
 */
fun cellKey(radio: String, mcc: String?, mnc: String?, area: Int, cid: Long): String? {
    val m = mcc?.toIntOrNull(); val n = mnc?.toIntOrNull()
    // The area must lie in 0..0xFFFFFF. The cid must be positive and must not equal 0x7FFFFFFF or
    // Long.MAX_VALUE. A non-numeric MCC or MNC also rejects the cell.
    if (m == null || n == null || area < 0 || area >= 0x1000000 || cid <= 0 || cid == 0x7FFFFFFFL || cid == Long.MAX_VALUE) return null
    return "c:$radio:$m-$n-$area-$cid"
}

/**
 * Bounds the RSRP values that readCell trusts. Any reading outside -140..-40 falls back to the
 * generic dbm value.
 */
private fun rsrpInRange(v: Int) = v in -140..-40

/**
 * Reads the serving cell for the current tick. Only the first registered entry in allCellInfo is
 * used, and the result is null if the call throws, returns null, has no registered cell or is of
 * an unhandled type.
 */
fun readCell(tm: TelephonyManager): CellNow? {
    val cells = try { tm.allCellInfo } catch (e: Exception) { null } ?: return null
    val c = cells.firstOrNull { it.isRegistered } ?: return null
    // mccString and mncString need API 28, so below that the LTE, WCDMA and GSM branches set no
    // key. Those cells are then never added to the lookup set or matched to markers.
    val hasMccString = Build.VERSION.SDK_INT >= 28
    return when {
        c is CellInfoLte -> {
            val s = c.cellSignalStrength; val id = c.cellIdentity
            // Prefers RSRP when it falls in range. For example, RSRP -98 is shown as -98, while
            // -150 falls back to s.dbm.
            CellNow("LTE", if (rsrpInRange(s.rsrp)) s.rsrp else s.dbm,
                "RSRP ${s.rsrp}  RSRQ ${s.rsrq}  PCI ${id.pci}  TAC ${id.tac}  EARFCN ${id.earfcn}",
                if (hasMccString) cellKey("lte", id.mccString, id.mncString, id.tac, id.ci.toLong()) else null)
        }
        // The NR classes need API 29, so this branch comes before the type check. The key needs no
        // extra guard because 29 already meets the level that mccString needs.
        Build.VERSION.SDK_INT >= 29 && c is CellInfoNr -> {
            // The NR cell info exposes only the base signal and identity types, so these casts are
            // needed to reach ssRsrp, ssSinr, nci and nrarfcn.
            val s = c.cellSignalStrength as CellSignalStrengthNr
            val id = c.cellIdentity as CellIdentityNr
            CellNow("5G", if (rsrpInRange(s.ssRsrp)) s.ssRsrp else s.dbm,
                "SS-RSRP ${s.ssRsrp}  SS-SINR ${s.ssSinr}  PCI ${id.pci}  NRARFCN ${id.nrarfcn}",
                cellKey("nr", id.mccString, id.mncString, id.tac, id.nci)) }
        c is CellInfoWcdma -> { val id = c.cellIdentity
            CellNow("3G", c.cellSignalStrength.dbm,
                "PSC ${id.psc}",
                if (hasMccString) cellKey("wcdma", id.mccString, id.mncString, id.lac, id.cid.toLong()) else null) }
        c is CellInfoGsm -> { val id = c.cellIdentity
            CellNow("2G", c.cellSignalStrength.dbm,
                "",
                if (hasMccString) cellKey("gsm", id.mccString, id.mncString, id.lac, id.cid.toLong()) else null) }
        else -> null
    }
}

/**
 * Maps a cell dBm to a quality band for the route and the readout. For example, -90 is STRONG,
 * -100 is OKAY and -115 is WEAK, while no reading is NONE.
 */
fun cellQ(dbm: Int?): Q = when {
    dbm == null -> Q.NONE
    dbm >= -95 -> Q.STRONG
    dbm >= -110 -> Q.OKAY
    else -> Q.WEAK
}

/**
 * Maps a cell dBm to 0..5 filled bars, in 10 dB steps from -85 downward. For example, -100 gives 3
 * bars and -120 gives 1. Zero is returned only when there is no reading.
 */
fun cellBars(dbm: Int?): Int = when {
    dbm == null -> 0
    dbm >= -85 -> 5
    dbm >= -95 -> 4
    dbm >= -105 -> 3
    dbm >= -115 -> 2
    else -> 1
}

/**
 * Gives the route stroke colour for each quality band. The legend further down repeats the STRONG,
 * OKAY and WEAK colours, and NONE has no legend row.
 */
private fun qArgb(q: Q): Int = when (q) {
    Q.STRONG -> HEAT_GOOD
    Q.OKAY -> HEAT_FAIR
    Q.WEAK -> HEAT_POOR
    Q.NONE -> 0xFF7F93A6.toInt()
}

@Composable
fun DriveScreen(mon: WifiMonitor, locationGranted: Boolean, ask: () -> Unit, back: () -> Unit) {
    val ctx = LocalContext.current
    val view = LocalView.current
    var cellMode by remember { mutableStateOf(true) }
    var running by remember { mutableStateOf(false) }
    val driveS = remember { mutableStateOf<Drive?>(null) }; var drive by driveS
    val countS = remember { mutableIntStateOf(0) }; var count by countS
    val cellS = remember { mutableStateOf<CellNow?>(null) }; var cell by cellS
    val wifiS = remember { mutableStateOf<Int?>(null) }; var wifiBest by wifiS
    val fixS = remember { mutableStateOf(false) }; var fix by fixS
    var saved by remember { mutableStateOf<Drive?>(null) }
    // Holds the BSSIDs exactly as reported. Its size becomes the saved network count.
    val seen = remember { HashSet<String>() }
    // Keeps cell keys in the order they were first seen. The lookup call sends this set, and it
    // also filters tower markers to cells met on this drive.
    val cells = remember { LinkedHashSet<String>() }
    // Maps each lowercased BSSID to its strongest sighting. This sets the lookup order and the
    // marker titles.
    val heard = remember { HashMap<String, Net>() }
    var svc by remember { mutableStateOf<JSONObject?>(null) }
    // A one-slot holder for the MapView, so the location listener can pan the map. It is filled by
    // the factory and cleared when the map leaves composition.
    val mapRef = remember { arrayOfNulls<MapView>(1) }
    val tm = remember { ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager }
    val lm = remember { ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager }

    // Ends the drive. Drives with fewer than two points are dropped silently and saved stays
    // unchanged. Setting running to false cancels every loop and the listener keyed on it.
    fun stop() {
        running = false
        drive?.let { d ->
            if (d.pts.size >= 2) {
                d.networks = seen.size
                d.carrier = tm.networkOperatorName ?: ""
                Store.save(ctx, d)
                saved = d
            }
        }
    }

    // Back during a drive stops and saves it instead of leaving the screen.
    BackHandler { if (running) stop() else back() }

    // Keeps the screen on only while running. The dispose step clears the flag before the effect
    // re-runs with the new value.
    DisposableEffect(running) {
        view.keepScreenOn = running
        KeepScreenOnDisposable(view)
    }

    LaunchedEffect(running) {
        while (running) { mon.requestScan(); delay(10_000) }
    }

    // Re-runs whenever the monitor reports a new scan time. Nothing happens until a scan time
    // above zero exists, and Wi-Fi results are not gathered when no drive is running.
    LaunchedEffect(mon.lastScan, running) {
        if (!running || mon.lastScan <= 0L) return@LaunchedEffect
        mon.nets.forEach {
            seen.add(it.bssid)
            val k = it.bssid.lowercase()
            val e = heard[k]
            // Keeps the loudest level per access point, so a later weaker sighting does not
            // replace a stronger one.
            if (e == null || it.level > e.level) heard[k] = it
        }
        wifiBest = mon.nets.maxOfOrNull { it.level }
    }

    LaunchedEffect(running) {
        while (running) {
            cell = readCell(tm)
            cell?.key?.let { cells.add(it) }
            delay(2_000)
        }
    }

    // First waits 6 s and then repeats every 15 s. Each pass refreshes the service settings, feeds
    // up to 40 of the loudest BSSIDs to learnMakers and, only when lookups are on and a token
    // exists, asks Outside to locate every cell key seen so far.
    LaunchedEffect(running) {
        while (running) {
            delay(6_000)
            svc = Outside.services()
            val hot = heard.values.sortedByDescending { it.level }
            Outside.learnMakers(ctx, hot.take(40).map { it.bssid })
            if (Outside.lookupsOn(svc) && Cloud.token != null)
                // Wi-Fi keys get the "w:" prefix with a lowercased BSSID, and at most five of the
                // loudest are sent. The marker code strips this prefix again to find the entry in
                // heard.
                Outside.locate(ctx, cells.toList() + if (Outside.wifiLookupsOn(svc)) hot.take(5).map { "w:${it.bssid.lowercase()}" } else emptyList())
            delay(9_000)
        }
    }

    // Re-registers whenever running or permission changes. The dispose step always removes the
    // previous listener first, so there is never more than one active listener.
    DisposableEffect(running, locationGranted) {
        val listener = DriveLocationListener(mon, mapRef, fixS, driveS, cellS, wifiS, countS)
        if (running && locationGranted) {
            // Asks for GPS fixes at most once per second and at least 4 m apart, delivered on the
            // main looper. Any exception from the request is swallowed, and no points are then
            // recorded.
            runCatching { lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 4f, listener, Looper.getMainLooper()) }
        }
        LocationUpdatesDisposable(this, lm, listener)
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        AndroidView(
            factory = { c ->
                MapView(c).apply {
                    // The factory runs once, so the dark-mode tile inversion reflects Prefs.dark
                    // only when the map is created.
                    setTileSource(TileSourceFactory.MAPNIK)
                    setMultiTouchControls(true)
                    zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
                    controller.setZoom(16.0)
                    // Centres on the last known GPS fix, then the network fix, and otherwise on
                    // fixed coordinates.
                    val loc = runCatching {
                        if (locationGranted) lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                            ?: lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) else null
                    }.getOrNull()
                    controller.setCenter(loc?.let { GeoPoint(it.latitude, it.longitude) } ?: GeoPoint(29.4252, -98.4946))
                    if (Prefs.dark) overlayManager.tilesOverlay.setColorFilter(TilesOverlay.INVERT_COLORS)
                    mapRef[0] = this
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { map ->
                count // recompose hook
                map.overlays.clear()
                (drive?.pts ?: saved?.pts)?.takeIf { it.size >= 2 }?.let { pts ->
                    var cur: Q? = null
                    // Each polyline starts at the previous point, so segments of different colour
                    // join without gaps. Its colour comes from the quality at pts[i], the point
                    // that ends it.
                    var line: Polyline? = null
                    for (i in 1 until pts.size) {
                        val q = if (cellMode) cellQ(pts[i].cell) else pts[i].wifi?.let { quality(it) } ?: Q.NONE
                        // Starts a new polyline only when the quality changes. For point qualities
                        // S, S, W, W at indices 1 to 4, this draws p0 to p2 in one colour and p2
                        // to p4 in another.
                        if (q != cur || line == null) {
                            cur = q
                            line = Polyline(map).apply {
                                outlinePaint.color = qArgb(q)
                                outlinePaint.strokeWidth = 14f
                                outlinePaint.strokeCap = Paint.Cap.ROUND
                                addPoint(GeoPoint(pts[i - 1].lat, pts[i - 1].lon))
                                map.overlays.add(this)
                            }
                        }
                        line.addPoint(GeoPoint(pts[i].lat, pts[i].lon))
                    }
                }
                Outside.found.size // recompose hook
                Outside.found.toMap().forEach { (key, pos) ->
                    val net = if (key.startsWith("w:")) heard[key.substring(2)] else null
                    // Shows a found position only if it is a cell key seen on this drive or a
                    // Wi-Fi key that was heard. Other entries in Outside.found are skipped.
                    if (key !in cells && net == null) return@forEach
                    map.overlays.add(Marker(map).apply {
                        position = GeoPoint(pos.lat, pos.lon)
                        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                        title = if (net != null) listOfNotNull(net.ssid.ifBlank { "Access point" }, Outside.maker(net.bssid)).joinToString(" - ")
                            else "Cell tower ${key.substringAfterLast('-')}"
                        snippet = Outside.sourceLine(key)
                    })
                }
                map.invalidate()
            }
        )
        // Clears the map holder when the map leaves composition, so the listener stops moving a
        // destroyed view.
        DisposableEffect(Unit) { MapViewDisposable(mapRef) }

        // Top: mode switch + legend
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp)).background(C.surface).padding(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Chip("Wi-Fi", !cellMode, Modifier.weight(1f)) { cellMode = false }
                Chip("Cellular", cellMode, Modifier.weight(1f)) { cellMode = true }
            }
            // legend
            Column(
                Modifier.clip(RoundedCornerShape(12.dp)).background(C.surface).padding(10.dp)
            ) {
                listOf(HEAT_GOOD to "Strong", HEAT_FAIR to "Okay", HEAT_POOR to "Weak").forEach { (c, l) ->
                    Row(Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.width(18.dp).height(6.dp).clip(RoundedCornerShape(3.dp)).background(Color(c)))
                        Spacer(Modifier.width(8.dp))
                        T(l, 12, weight = FontWeight.Medium)
                    }
                }
            }
        }

        // Bottom readout
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                .background(C.surface).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            val dbm: Int? = if (cellMode) cell?.dbm else wifiBest
            val q = if (cellMode) cellQ(dbm) else dbm?.let { quality(it) } ?: Q.NONE
            // Wi-Fi bars take pct of the dBm, times 5, truncated and clamped to 1..5. Bars are 0
            // when there is no reading or no drive is running.
            val bars = if (!running) 0 else if (cellMode) cellBars(dbm) else (dbm?.let { pct(it) }?.times(5)?.toInt()?.coerceIn(1, 5) ?: 0)
            val qc = qColor(q)
            val lineColor = C.line
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    T(
                        if (cellMode) listOf(tm.networkOperatorName ?: "", cell?.tech ?: "").filter { it.isNotBlank() }.joinToString(" - ").ifBlank { "Cellular" }
                        else "Strongest Wi-Fi nearby",
                        13, C.muted
                    )
                    T(if (!running) "Ready" else q.word, 32, if (running) qColor(q) else C.text, FontWeight.Bold)
                }
                // Bar heights grow as 0.28 + 0.18 × i of the canvas height, giving 0.28, 0.46,
                // 0.64, 0.82 and 1.0. Each bar fills 62 % of its fifth of the width.
                Canvas(Modifier.size(76.dp, 52.dp)) {
                    val w = size.width / 5f
                    for (i in 0 until 5) {
                        val h = size.height * (0.28f + 0.18f * i)
                        drawRoundRect(
                            color = if (i < bars) qc else lineColor,
                            topLeft = Offset(i * size.width / 5f, size.height - h),
                            size = Size(w * 0.62f, h),
                            cornerRadius = CornerRadius(6f)
                        )
                    }
                }
            }

            if (Prefs.tech && running) {
                T(
                    if (cellMode) cell?.let { "${it.dbm} dBm  ${it.detail}" } ?: "No cell reading"
                    else wifiBest?.let { "$it dBm strongest" } ?: "Waiting for a scan",
                    12, C.muted
                )
            }
            // In cell mode this shows the tower's source line, or otherwise a sign-in hint when
            // lookups are on but there is no token. In Wi-Fi mode the line is shown only when a
            // maker or source line adds to the SSID, which is why size must exceed 1.
            if (running) (if (cellMode) {
                Outside.sourceLine(cell?.key)?.let { "Tower $it" } ?: if (Outside.lookupsOn(svc) && Cloud.token == null)
                    "Sign in under Settings to see where the tower is on the map." else null
            } else {
                mon.nets.maxByOrNull { it.level }?.let { n ->
                    listOf("Strongest: ${n.ssid.ifBlank { "(hidden network)" }}",
                        Outside.maker(n.bssid)?.let { "made by $it" },
                        Outside.sourceLine("w:" + n.bssid.lowercase()))
                        .filterNotNull().takeIf { it.size > 1 }?.joinToString(", ")
                }
            })?.let { note -> T(note, 12, C.muted) }

            if (running) {
                val d = drive
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Card(Modifier.weight(1f), color = C.surface2, pad = 12) {
                        MilesCardContent(d, countS) }
                    Card(Modifier.weight(1f), color = C.surface2, pad = 12) {
                        // Reading count here makes the card recount after each new point.
                        val w = weakStretches(d, cellMode); count
                        T(w.toString(), 19, weight = FontWeight.Bold)
                        T("weak stretches", 12, C.muted)
                    }
                    Card(Modifier.weight(1f), color = C.surface2, pad = 12) {
                        WifiCountCardContent(seen, mon) }
                }
            }

            T(
                when {
                    !locationGranted -> "Drive mode needs location access to place readings on the map."
                    running && !fix -> "Waiting for GPS. This can take a minute outdoors."
                    running -> "Scanning runs by itself. Mount the phone and keep your eyes on the road."
                    else -> "Mount the phone, start, and drive. The route is coloured by signal as you go."
                },
                13, C.muted
            )

            when {
                !locationGranted -> Btn("Allow location", Modifier.fillMaxWidth(), onClick = ask)
                !running -> Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Btn("Back", Modifier.weight(1f), primary = false, onClick = back)
                    // Resets all per-drive collections and flags before creating the new Drive.
                    // Setting running last then starts every keyed effect against the empty state.
                    Btn("Start drive", Modifier.weight(1.6f), onClick = {
                        seen.clear(); cells.clear(); heard.clear(); saved = null; fix = false; count = 0
                        drive = Drive(Store.newId(), System.currentTimeMillis())
                        running = true
                    })
                }
                else -> Btn("Stop and save drive", Modifier.fillMaxWidth(), onClick = { stop() })
            }
            // The summary appears only after a successful stop and stays until the next drive
            // starts. Distance is shown to one decimal place.
            saved?.let { d ->
                if (!running) Row(verticalAlignment = Alignment.CenterVertically) {
                    T("Saved: %.1f mi, %d Wi-Fi networks".format(d.miles(), d.networks), 14, weight = FontWeight.SemiBold, mod = Modifier.weight(1f))
                    Btn("Export", primary = false, onClick = { shareGeoJson(ctx, d) })
                }
            }
        }
    }
}

/**
 * Counts transitions into WEAK across every point, including the first. For example, qualities W,
 * W, O, W give 2. NONE points end a stretch but are never counted as weak.
 */
private fun weakStretches(d: Drive?, cellMode: Boolean): Int {
    if (d == null) return 0
    var count = 0; var inWeak = false
    d.pts.forEach { p ->
        val q = if (cellMode) cellQ(p.cell) else p.wifi?.let { quality(it) } ?: Q.NONE
        val weak = q == Q.WEAK
        if (weak && !inWeak) count++
        inWeak = weak
    }
    return count
}
