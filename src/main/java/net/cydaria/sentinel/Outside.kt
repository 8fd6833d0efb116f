/*
 * Fetches and caches cloud data through Cloud.call: a service-settings object, maker labels keyed
 * by lowercased MAC, last known positions keyed by device key, and building footprint rings.
 * Results go into Compose state maps, so any UI that reads makers or found updates when entries
 * arrive. Maker labels are read from makers.json once per process, on the first learnMakers or
 * locate call, and the file is rewritten whenever a batch adds hits. maker() does not load the
 * file, so it returns null until one of those calls has run. The session sets unknown and asked
 * stop repeat requests until process end.
 */
package net.cydaria.sentinel

import android.content.Context
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import kotlin.math.abs

/**
 * Cloud lookups: service settings, MAC maker labels, device positions and
 * building footprints.
 *
 * The position results are kept in memory only and are gone at process end.
 * The maker labels persist in makers.json under the app files dir, capped at
 * the newest 4,000 entries.
 */
object Outside {
    /** MAC → maker label. Backed by the makers.json cache, so entries
     *  outlive the process. */
    internal val makers: SnapshotStateMap<String, String> = mutableStateMapOf()
    /** MACs that got no answer this session; not persisted. */
    private val unknown = HashSet<String>()
    /**
     * Set before the read, so a missing or corrupt file is tried only once; runCatching swallows
     * the failure and leaves makers as it was.
     */
    private var loaded = false

    /** Last known position per device key. */
    val found = mutableStateMapOf<String, Found>()
    /**
     * Keys from every successful locate call, including keys the response left out of found, so
     * those are not asked again this session.
     */
    private val asked = HashSet<String>()

    /**
     * range is null when the response has a JSON null range, and source is empty when it is
     * absent.
     */
    data class Found(val lat: Double, val lon: Double, val range: Int?, val source: String)

    /** Service settings from the cloud (10-minute cache). */
    private var svc: JSONObject? = null
    private var svcAt = 0L
    suspend fun services(): JSONObject? {
        // 600,000 ms is 10 minutes; a cache set at t still answers at t + 599 s without a network
        // call.
        if (svc != null && System.currentTimeMillis() - svcAt < 600_000) return svc
        val (code, body) = Cloud.call("GET", "/services", null)
        // On a non-200 reply the older svc, which may be stale or null, is kept and returned.
        if (code == 200) {
            svc = body
            svcAt = System.currentTimeMillis()
        }
        return svc
    }

    /** True if any lookup is switched on. */
    fun lookupsOn(s: JSONObject?) =
        s?.optJSONObject("lookups")?.let { l -> l.keys().asSequence().any { l.optBoolean(it) } } == true

    /** True if the Wigle lookup is switched on. */
    fun wifiLookupsOn(s: JSONObject?) = s?.optJSONObject("lookups")?.optBoolean("wigle") == true

    // ── makers cache ──────────────────────────────────────────────────

    internal fun file(ctx: Context) = File(ctx.filesDir, "makers.json")

    private fun load(ctx: Context) {
        if (loaded) return
        loaded = true
        runCatching {
            val j = JSONObject(file(ctx).readText())
            // A value that is not a string makes getString throw, which ends the load but keeps
            // the keys already copied.
            for (k in j.keys()) makers[k] = j.getString(k)
        }
    }

    /**
     * Lowercased to match the keys that learnMakers stores.
     */
    fun maker(mac: String) = makers[mac.lowercase()]

    /** Ask the cloud for the makers of MACs not yet known or already
     *  unanswered this session, at most 500 per call. */
    suspend fun learnMakers(ctx: Context, macs: Collection<String>) {
        load(ctx)
        // "AA:BB" and "aa:bb" both become "aa:bb" and distinct keeps one; take runs after the
        // filter, so the 500 cap counts only new MACs.
        val need = macs.map { it.lowercase() }
            .filter { it !in makers && it !in unknown }
            .distinct().take(500)
        if (need.isEmpty()) return
        val body = JSONObject().put("macs", JSONArray(need))
        val (code, resp) = Cloud.call("POST", "/makers", body)
        // A failed call leaves need out of unknown, so the same MACs are asked again next time.
        if (code != 200) return
        val got = resp.optJSONObject("makers")
        takeMakers(ctx, got, need)
    }

    /** Record a batch of makers-call results: hits get cached, misses are
     *  remembered unknown for the session, and the hits persist. */
    private suspend fun takeMakers(ctx: Context, got: JSONObject?, macs: List<String>) {
        var added = false
        for (mac in macs) {
            // A MAC missing from got, or with a blank label, counts as a miss for the session.
            val brand = got?.optString(mac, "").orEmpty()
            if (brand.isBlank()) unknown.add(mac)
            else {
                makers[mac] = brand
                added = true
            }
        }
        if (!added) return
        withContext(Dispatchers.IO) { // full rewrite, off the caller's thread
            runCatching {
                val j = JSONObject()
                // Keeps the last 4,000 entries in the map's iteration order.
                for (e in makers.entries.toList().takeLast(4000)) j.put(e.key, e.value)
                file(ctx).writeText(j.toString())
            }
        }
    }

    // ── device locator ────────────────────────────────────────────────

    /** Ask the cloud for the given devices' last known positions. Only
     *  devices not already asked this session go up, at most 40 per call. */
    suspend fun locate(ctx: Context, keys: Collection<String>) {
        if (Cloud.token == null) return // need a signed-in handle for lookups
        // Keys are not lowercased here and are matched exactly as given; the 40 cap applies after
        // already asked keys are removed.
        val need = keys.filter { it !in asked }.distinct().take(40)
        if (need.isEmpty()) return
        val body = JSONObject().put("keys", JSONArray(need))
        val (code, resp) = Cloud.call("POST", "/drive/lookup", body)
        if (code != 200) return
        asked.addAll(need) // only after success, so failures retry next poll
        resp.optJSONObject("found")?.let { f ->
            for (k in f.keys()) {
                // A malformed entry makes getJSONObject or getDouble throw to the caller, after
                // asked has already been updated.
                val o = f.getJSONObject(k)
                found[k] = Found(
                    o.getDouble("lat"), o.getDouble("lon"),
                    if (o.isNull("range")) null else o.optInt("range"),
                    o.optString("source")
                )
            }
        }
        load(ctx) // the response may carry maker labels for the rows
        // These labels go into memory only and are not written to makers.json until a later
        // learnMakers batch rewrites the file.
        resp.optJSONObject("makers")?.let { got ->
            for (k in got.keys()) makers[k] = got.getString(k)
        }
    }

    fun sourceLine(key: String?): String? {
        if (key == null) return null
        val f = found[key] ?: return null
        // 1500 gives "1.5 km", 850 gives "850 m"; a null or zero range adds no suffix.
        val rng = f.range?.takeIf { it > 0 }?.let { meters ->
            val d = if (meters >= 1000) "%.1f km".format(meters / 1000.0) else "$meters m"
            " (within about $d)"
        }.orEmpty()
        return "location from ${f.source}$rng"
    }

    // ── footprints ────────────────────────────────────────────────────

    /** Building footprint rings around a point, each point's two coordinates
     *  swapped from the response's order. Rings with fewer than 3 points are
     *  dropped; empty when the response has no buildings. */
    suspend fun footprints(lat: Double, lon: Double): List<List<DoubleArray>> {
        val (_, resp) = Cloud.call("GET", "/footprints?lat=$lat&lon=$lon&r=120", null)
        val arr = resp.optJSONArray("buildings") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val ring = arr.getJSONObject(i).optJSONArray("ring") ?: return@mapNotNull null
            (0 until ring.length()).map { j ->
                ring.getJSONArray(j).let { p -> doubleArrayOf(p.getDouble(1), p.getDouble(0)) }
            }.takeIf { it.size >= 3 }
        }
    }

    /** Planar shoelace area of a ring, in square metres, scaled at the
     *  first point. */
    fun areaSqm(ring: List<DoubleArray>): Double {
        if (ring.size < 3) return 0.0
        val refLat = ring[0][1]
        val mx = mPerDegLon(refLat)
        val my = mPerDegLat(refLat)
        var sum = 0.0
        for (i in ring.indices) {
            val (x1, y1) = ring[i][0] * mx to ring[i][1] * my
            // The modulo pairs the last point with the first, which closes the ring without
            // needing a repeated point.
            val (x2, y2) = ring[(i + 1) % ring.size][0] * mx to ring[(i + 1) % ring.size][1] * my
            sum += x1 * y2 - x2 * y1
        }
        // abs removes the sign, so winding direction does not matter; a scaled 10 × 10 square
        // gives a sum of ±200 and an area of 100.
        return abs(sum) / 2.0
    }
}
