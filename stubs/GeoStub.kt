/*
 * Stands in for the address and map hosts Geo.kt calls: the Esri geocoder's suggest and
 * findAddressCandidates (geocode.arcgis.com), the Census one-line geocoder
 * (geocoding.geo.census.gov) and Nominatim search (nominatim.openstreetmap.org), all answering from
 * the address table addresses.csv; the US Structures query (services2.arcgis.com) answering from
 * footprints.json with its distance and PROP_ADDR LIKE filters; the imagery tiles
 * (server.arcgisonline.com) as one plain tile image.
 */
package stubs

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import kotlin.math.cos
import kotlin.math.hypot
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

object GeoStub {
    private class Row(val lat: Double, val lon: Double, val score: Double, val address: String) {
        val words = words(address)
    }

    private fun words(s: String) = s.uppercase().split(Regex("[^A-Z0-9]+")).filter { it.isNotEmpty() }

    private val rows by lazy {
        File(Stubs.data, "addresses.csv").readLines().filter { it.isNotBlank() && !it.startsWith("#") }
            .map { val p = it.split(",", limit = 4); Row(p[0].toDouble(), p[1].toDouble(), p[2].toDouble(), p[3].trim()) }
    }

    /** How many query words the row holds; with [prefix] the last may be the start of a word. */
    private fun matched(q: List<String>, r: Row, prefix: Boolean) = q.withIndex().count { (i, w) ->
        w in r.words || (prefix && i == q.lastIndex && r.words.any { it.startsWith(w) })
    }

    /** Rows (with their index) holding every word of [text]. */
    private fun full(text: String, prefix: Boolean = false): List<IndexedValue<Row>> {
        val q = words(text)
        return rows.withIndex().filter { q.isNotEmpty() && matched(q, it.value, prefix) == q.size }
    }

    /** Metres from the point to the lon/lat ring; 0 inside it. */
    private fun metres(ring: JSONArray, lon: Double, lat: Double): Double {
        val kx = 111320 * cos(Math.toRadians(lat)); val ky = 111132.0
        val p = (0 until ring.length()).map { ring.getJSONArray(it).let { c -> (c.getDouble(0) - lon) * kx to (c.getDouble(1) - lat) * ky } }
        var inside = false; var best = Double.MAX_VALUE
        for (i in p.indices) {
            val (ax, ay) = p[i]; val (bx, by) = p[(i + 1) % p.size]
            if ((ay > 0) != (by > 0) && 0 < (bx - ax) * -ay / (by - ay) + ax) inside = !inside
            val dx = bx - ax; val dy = by - ay
            val t = if (dx == 0.0 && dy == 0.0) 0.0 else (-(ax * dx + ay * dy) / (dx * dx + dy * dy)).coerceIn(0.0, 1.0)
            best = minOf(best, hypot(ax + t * dx, ay + t * dy))
        }
        return if (inside) 0.0 else best
    }

    /** SQL LIKE pattern as a regex: % any run, _ one character. */
    private fun like(p: String) = Regex(p.map { when (it) { '%' -> ".*"; '_' -> "."; else -> Regex.escape("$it") } }.joinToString(""))

    private val tile by lazy {
        val img = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { color = java.awt.Color(0x4F6B3A); fillRect(0, 0, 256, 256); dispose() }
        ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    fun install() {
        Stubs.route("geocode.arcgis.com") { req ->
            val u = req.requestUrl!!
            when (u.encodedPath.substringAfterLast('/')) {
                "suggest" -> Stubs.json(JSONObject().put("suggestions", JSONArray(
                    full(u.queryParameter("text").orEmpty(), prefix = true).take(u.queryParameter("maxSuggestions")?.toInt() ?: 5).map {
                        JSONObject().put("text", it.value.address + ", USA").put("magicKey", "${it.index}").put("isCollection", false)
                    })).toString())
                "findAddressCandidates" -> {
                    // A magicKey names the suggested row outright; free text scores each row by the
                    // share of its words the row holds.
                    val q = words(u.queryParameter("SingleLine").orEmpty())
                    val key = u.queryParameter("magicKey")?.toIntOrNull()
                    val scored = if (key != null) listOfNotNull(rows.getOrNull(key)?.let { it to it.score })
                        else rows.map { it to it.score * matched(q, it, false) / maxOf(q.size, 1) }
                            .filter { it.second > 0 }.sortedByDescending { it.second }
                    Stubs.json(JSONObject().put("candidates", JSONArray(
                        scored.take(u.queryParameter("maxLocations")?.toInt() ?: 50).map { (r, s) ->
                            JSONObject().put("address", r.address).put("score", s)
                                .put("location", JSONObject().put("x", r.lon).put("y", r.lat))
                                .put("attributes", JSONObject().put("Match_addr", r.address))
                        })).toString())
                }
                else -> MockResponse().setResponseCode(404)
            }
        }
        Stubs.route("geocoding.geo.census.gov") { req ->
            // The one-line geocoder knows street addresses only: a house number first.
            val m = full(req.requestUrl!!.queryParameter("address").orEmpty())
                .filter { it.value.words.first().all(Char::isDigit) }
            Stubs.json(JSONObject().put("result", JSONObject().put("addressMatches", JSONArray(m.map {
                JSONObject().put("matchedAddress", it.value.address.uppercase())
                    .put("coordinates", JSONObject().put("x", it.value.lon).put("y", it.value.lat))
            }))).toString())
        }
        Stubs.route("nominatim.openstreetmap.org") { req ->
            val u = req.requestUrl!!
            Stubs.json(JSONArray(full(u.queryParameter("q").orEmpty()).take(u.queryParameter("limit")?.toInt() ?: 10).map {
                JSONObject().put("display_name", it.value.address).put("lat", "${it.value.lat}").put("lon", "${it.value.lon}")
            }).toString())
        }
        Stubs.route("services2.arcgis.com") { req ->
            // Features within distance metres of the point, narrowed by a PROP_ADDR LIKE clause,
            // with only the asked-for properties.
            val u = req.requestUrl!!
            val (lon, lat) = u.queryParameter("geometry")!!.split(",").map(String::toDouble)
            val dist = u.queryParameter("distance")?.toDouble() ?: 0.0
            val where = u.queryParameter("where")?.let { Regex("PROP_ADDR LIKE '(.*)'").matchEntire(it.trim()) }
                ?.let { like(it.groupValues[1]) }
            val fields = u.queryParameter("outFields").orEmpty().split(",")
            val all = JSONObject(File(Stubs.data, "footprints.json").readText()).getJSONArray("features")
            val hits = (0 until all.length()).map { all.getJSONObject(it) }.filter { f ->
                val props = f.getJSONObject("properties")
                metres(f.getJSONObject("geometry").getJSONArray("coordinates").getJSONArray(0), lon, lat) <= dist &&
                    (where == null || where.matches(props.optString("PROP_ADDR")))
            }.map { f ->
                val props = f.getJSONObject("properties")
                JSONObject().put("type", "Feature").put("geometry", f.getJSONObject("geometry"))
                    .put("properties", JSONObject().apply { fields.filter(props::has).forEach { put(it, props.get(it)) } })
            }
            Stubs.json(JSONObject().put("type", "FeatureCollection").put("features", JSONArray(hits)).toString())
        }
        Stubs.route("server.arcgisonline.com") { _ ->
            MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(tile))
        }
    }
}
