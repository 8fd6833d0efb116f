/*
 * Survey stores one recorded walk: taps that trace the route in plan coordinates, timestamped RSSI
 * samples, and WiFi scan snapshots. It turns these into heat-map points by placing each sample or
 * scan at the route position for its timestamp, which posAt works out from the taps. The lookup
 * walks consecutive tap pairs, so taps must stay in chronological order. toJson and fromJson
 * convert the whole object to and from one JSON object, using the same array positions in both
 * directions.
 */
package net.cydaria.sentinel

import java.util.ArrayList
import java.util.HashMap
import org.json.JSONArray
import org.json.JSONObject

/** A measured heat map: trajectory + RSSI signal + WiFi scan snapshots. */
class Survey(
    val id: String,
    var name: String,
    val created: Long,
    // Plan this survey is mapped onto, if any.
    val plan: String?,
    val aspect: Float,          // plan width / height
    var ssid: String            // signal series to display
) {
    /** Plan width in metres. */
    var widthM: Float = 0f
    // Geo anchor [lon of left edge, lat of top edge, width in metres, height in
    // metres] used by [geoToPlan] to map coordinates onto the plan.
    var geo: DoubleArray? = null
    val taps = ArrayList<Tap>()         // trajectory, chronological
    val samples = ArrayList<Sample>()   // RSSI samples
    val scans = ArrayList<ScanSnap>()   // all APs over time
    // Mission state: a walk stays in progress until marked done.
    var done: Boolean = false
    var sat: String? = null
    // Optional speed data, stored as-is.
    var speed: JSONObject? = null

    /** Project WGS84 to this plan's 0..1 coords via the anchor (pure-XY). */
    fun geoToPlan(lat: Double, lon: Double): Pair<Float, Float>? {
        val g = geo ?: return null
        // Example: if the anchor is 20 m wide and the point lies 10 m east of the left edge, x is
        // 0.5. y grows as latitude falls below the top edge. Results are not clamped, so points
        // off the plan fall outside 0..1.
        val xmeter = (lon - g[0]) * mPerDegLon(lat)
        val ymeter = (g[1] - lat) * mPerDegLat(lat)
        return (xmeter / g[2]).toFloat() to (ymeter / g[3]).toFloat()
    }

    /** Interpolated plan position at a timestamp, or null when too far from any tap. */
    private fun posAt(t: Long): Pair<Float, Float>? {
        if (taps.isEmpty()) return null
        val first = taps.first()
        val last = taps.last()
        // Outside the route's time span, a point snaps to the nearest end only within 3000 ms.
        // Example: first tap at 10000, sample at 8000 gives the first tap's position; a sample at
        // 6000 gives null.
        if (t <= first.t) return if (first.t - t <= 3000L) first.x to first.y else null
        if (t >= last.t) return if (t - last.t <= 3000L) last.x to last.y else null
        for (i in 0 until taps.size - 1) {
            val a = taps[i]; val b = taps[i + 1]
            // The range is inclusive at both ends, so a t equal to a tap time matches the first
            // pair that contains it.
            if (t in a.t..b.t) {
                // A break flag on b means the stretch from a to b is not walked. The point takes
                // whichever end lies within 3000 ms, checking a first, or it is dropped.
                if (b.brk) {                       // a break: never interpolated
                    return if (t - a.t <= 3000L) a.x to a.y
                    else if (b.t - t <= 3000L) b.x to b.y else null
                }
                // Example: a.t=1000, b.t=3000, t=1500 gives f=0.25, a quarter of the way from a to
                // b. Equal timestamps use f=0 so there is no division by zero.
                val f = if (b.t == a.t) 0f else ((t - a.t).toFloat() / (b.t - a.t))
                return (a.x + (b.x - a.x) * f) to (a.y + (b.y - a.y) * f)
            }
        }
        // This is reached only when no consecutive pair brackets t, which can happen when taps are
        // out of order.
        return null
    }

    /** Project the RSSI samples onto trajectory points for the heat map. */
    fun readings(): List<Reading> = samples.mapNotNull { s ->
        posAt(s.t)?.let { Reading(it.first, it.second, s.rssi) }
    }

    /** Heat-map points for one radio band: the surveyed SSID's strongest level
     *  on that band in each scan snapshot, placed at the trajectory position at
     *  that time. */
    fun bandReadings(b: String): List<Reading> = scans.mapNotNull { snap ->
        val pos = posAt(snap.t) ?: return@mapNotNull null
        // If no network with the surveyed SSID on band b is in the snapshot, the snapshot yields
        // no point.
        val v = snap.nets
            .filter { it.ssid == ssid && band(it.freq) == b }
            .maxOfOrNull { it.level } ?: return@mapNotNull null
        Reading(pos.first, pos.second, v)
    }

    /** Everything the walk saw, all bands, one entry per BSSID with its best
     *  level, strongest first. */
    fun accessPoints(): List<Net> {
        val best = HashMap<String, Net>()
        for (snap in scans) {
            for (n in snap.nets) {
                val cur = best[n.bssid]
                // Only a strictly stronger level replaces the stored entry, so on a tie the first
                // one seen is kept.
                if (cur != null && n.level <= cur.level) continue
                best[n.bssid] = n
            }
        }
        return best.values.sortedByDescending { it.level }
    }

    fun toJson(): JSONObject {
        val o = JSONObject()
        o.put("id", id); o.put("name", name); o.put("created", created)
        o.put("plan", plan ?: JSONObject.NULL); o.put("aspect", aspect.toDouble()); o.put("ssid", ssid)
        o.put("widthM", widthM.toDouble())
        val ta = JSONArray()
        taps.forEach {
            // Each tap is saved as [x, y, t, auto, brk], with the flags written as 1 or 0;
            // fromJson reads them back by these indices.
            ta.put(JSONArray().put(it.x.toDouble()).put(it.y.toDouble()).put(it.t)
                .put(if (it.auto) 1 else 0).put(if (it.brk) 1 else 0))
        }
        o.put("taps", ta)
        o.put("done", done)
        o.put("sat", sat ?: JSONObject.NULL)
        // speed and geo are left out when null, while plan and sat are written as JSON null.
        speed?.let { o.put("speed", it) }
        geo?.let { o.put("geo", JSONArray().put(it[0]).put(it[1]).put(it[2]).put(it[3])) }
        val sa = JSONArray()
        samples.forEach { sa.put(JSONArray().put(it.t).put(it.rssi)) }
        o.put("samples", sa)
        val sc = JSONArray()
        scans.forEach { s ->
            val ns = JSONArray()
            s.nets.forEach { n ->
                ns.put(JSONArray().put(n.ssid).put(n.bssid).put(n.level).put(n.freq).put(n.width).put(n.caps))
            }
            sc.put(JSONObject().put("t", s.t).put("n", ns))
        }
        o.put("scans", sc)
        return o
    }

    companion object {
        fun fromJson(j: JSONObject): Survey {
            // A missing id, name, created, aspect, taps, samples or scans key throws. A missing
            // ssid falls back to optString's default.
            val s = Survey(
                j.getString("id"), j.getString("name"), j.getLong("created"),
                if (j.isNull("plan")) null else j.getString("plan"),
                j.getDouble("aspect").toFloat(), j.optString("ssid")
            )
            s.widthM = j.optDouble("widthM", 0.0).toFloat()
            val ta = j.getJSONArray("taps")
            for (i in 0 until ta.length()) {
                val a = ta.getJSONArray(i)
                s.taps.add(
                    Tap(
                        a.getDouble(0).toFloat(), a.getDouble(1).toFloat(), a.getLong(2),
                        a.optInt(3, 0) == 1, a.optInt(4, 0) == 1
                    )
                )
            }
            // Files without the key count as done.
            s.done = j.optBoolean("done", true)
            // A blank sat string loads as null.
            if (!j.isNull("sat")) s.sat = j.optString("sat").ifBlank { null }
            s.speed = j.optJSONObject("speed")
            j.optJSONArray("geo")?.let {
                // A geo array without exactly four entries is ignored and geo stays null.
                if (it.length() == 4) s.geo = doubleArrayOf(it.getDouble(0), it.getDouble(1), it.getDouble(2), it.getDouble(3))
            }
            val sa = j.getJSONArray("samples")
            for (i in 0 until sa.length()) {
                val a = sa.getJSONArray(i)
                s.samples.add(Sample(a.getLong(0), a.getInt(1)))
            }
            val sc = j.getJSONArray("scans")
            for (i in 0 until sc.length()) {
                val o = sc.getJSONObject(i)
                val ns = o.getJSONArray("n")
                val nets = ArrayList<Net>()
                for (k in 0 until ns.length()) {
                    val a = ns.getJSONArray(k)
                    // Fields are read by position in the same order toJson writes them: ssid,
                    // bssid, level, freq, width, caps.
                    nets.add(Net(a.getString(0), a.getString(1), a.getInt(2), a.getInt(3), a.getInt(4), a.getString(5)))
                }
                // Snapshots are kept in file order without sorting.
                s.scans.add(ScanSnap(o.getLong("t"), nets))
            }
            return s
        }
    }
}
