/*
 * Turns typed addresses into coordinates, finds building footprint polygons around them, and
 * renders one footprint either as a plan sheet or as a satellite crop saved to app storage. Every
 * network call goes through get or tile. Both run on the IO dispatcher and turn any failure into
 * null, so callers fall through to the next source instead of throwing. A typical flow is suggest,
 * then locate with the chosen suggestion's magicKey, then buildings on the resulting Place, then
 * drawPlan and satellite on one Bld ring with the same id. Both renderers share one projection of
 * the ring into a padded meter grid, and furniture draws the same scale bar and north arrow on
 * either output.
 */
package net.cydaria.sentinel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Geocoding, building footprints, and plan / satellite images of a footprint.
 *
 * Addresses cascade through Esri candidates, the Census one-line geocoder and
 * Nominatim; footprints come from the US Structures feature service, falling
 * back to OpenStreetMap footprints.
 */
object Geo {
    private const val UA = "OSDAirSentinel/2.0 (https://sentinel.example)"
    private const val ESRI =
        "https://geocode.arcgis.com/arcgis/rest/services/World/GeocodeServer"
    private const val FEMA =
        "https://services2.arcgis.com/FiaPA4ga0iQKduv3/arcgis/rest/services/USA_Structures_View/FeatureServer/0/query"
    private const val TILES =
        "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile"

    /**
     * Percent-encodes a query value as UTF-8 form data, so spaces become + and commas become %2C.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** One GET; null on any failure. */
    private suspend fun get(url: String): String? = withContext(Dispatchers.IO) {
        // The outer catch covers URL parsing, connect and read errors, so a malformed URL or no
        // network returns null just like a non-200 reply.
        try {
            val c = URL(url).openConnection() as HttpURLConnection
            try {
                // Ten seconds to connect and twenty-five to read; either timeout throws and ends
                // as null.
                c.connectTimeout = 10000; c.readTimeout = 25000
                c.setRequestProperty("User-Agent", UA)
                // Any status other than 200 yields null without reading the body, and the finally
                // block disconnects in every case.
                if (c.responseCode != 200) null
                else c.inputStream.bufferedReader().readText()
            } finally { c.disconnect() }
        } catch (e: Exception) { null }
    }

    /**
     * Autocomplete from the geocoder's own suggest endpoint, US only.
     * Empty when offline or on an unreadable reply.
     */
    suspend fun suggest(text: String): List<Suggestion> {
        // Asks for at most six US suggestions; a null reply gives an empty list.
        val j = get("$ESRI/suggest?f=json&maxSuggestions=6&countryCode=USA&text=${enc(text)}")
            ?: return emptyList()
        // A body that is not JSON or has no suggestions array also gives an empty list instead of
        // an exception.
        val arr = runCatching { JSONObject(j).getJSONArray("suggestions") }.getOrNull() ?: return emptyList()
        // Entries flagged isCollection are dropped, and a trailing ", USA" is stripped from each
        // label; missing fields become empty strings through optString.
        return (0 until arr.length()).map { arr.getJSONObject(it) }
            .filter { !it.optBoolean("isCollection") }
            .map { Suggestion(it.optString("text").removeSuffix(", USA"), it.optString("magicKey")) }
    }

    /** Esri, then Census, then Nominatim; null when none of them answers. */
    suspend fun locate(text: String, key: String?): Place? {
        // All three sources receive the same text; key only changes the Esri request, where a
        // non-blank magicKey pins the chosen suggestion.
        // Step 1 — Esri free-text or magicKey'd candidates.
        val esri = get("$ESRI/findAddressCandidates?f=json&maxLocations=1" +
                "&outFields=Match_addr&SingleLine=${enc(text)}" +
                if (key.isNullOrBlank()) "" else "&magicKey=${enc(key)}")
        // Only the top Esri candidate is considered, and it must score at least 80; a lower score,
        // no candidate or unparsable JSON falls through to Census.
        if (esri != null) {
            val cand = runCatching {
                JSONObject(esri).getJSONArray("candidates").getJSONObject(0)
            }.getOrNull()
            if (cand != null && cand.optDouble("score", 0.0) >= 80) {
                // Latitude comes from location.y and longitude from location.x; the matched
                // address replaces the typed text when present.
                return Place(
                    cand.optString("address", text),
                    cand.getJSONObject("location").getDouble("y"),
                    cand.getJSONObject("location").getDouble("x")
                )
            }
        }
        // Step 2 — Census one-line.
        val cen = get("https://geocoding.geo.census.gov/geocoder/locations/onelineaddress" +
                "?benchmark=Public_AR_Current&format=json&address=${enc(text)}")
        // Census gets no score check: its first address match is taken as is, with coordinates
        // read the same y/x way.
        if (cen != null) {
            val m = runCatching {
                JSONObject(cen).getJSONObject("result").getJSONArray("addressMatches").getJSONObject(0)
            }.getOrNull()
            if (m != null) {
                return Place(m.optString("matchedAddress", text),
                    m.getJSONObject("coordinates").getDouble("y"),
                    m.getJSONObject("coordinates").getDouble("x"))
            }
        }
        // Step 3 — OpenStreetMap Nominatim, US only.
        val osm = get("https://nominatim.openstreetmap.org/search" +
                "?format=jsonv2&limit=1&countrycodes=us&q=${enc(text)}")
        if (osm != null) {
            // Nominatim answers with a JSON array; an empty array makes getJSONObject(0) throw
            // inside runCatching, so hit is null.
            val hit = runCatching { JSONArray(osm).getJSONObject(0) }.getOrNull()
            if (hit != null) {
                return Place(hit.optString("display_name", text),
                    hit.getDouble("lat"), hit.getDouble("lon"))
            }
        }
        // Reached when all three sources are offline, find no match, or send unreadable replies.
        return null
    }

    /**
     * A where-clause keyed on the house number and the first street word of
     * the address, so "123 Main St, Anywhere" → "PROP_ADDR LIKE '123 %MAIN%'".
     * Null when the address does not start with a number or has no usable
     * street word; the radius query takes over then.
     */
    fun addressFilter(address: String): String? {
        // Only the text before the first comma is used, so city and state never reach the filter.
        val s = address.substringBefore(",").uppercase()
        // Punctuation becomes spaces: "12-B Oak" becomes "12 B OAK", which yields "PROP_ADDR LIKE
        // '12 %OAK%'" because the one-letter B is skipped.
        val clean = s.replace(Regex("[^A-Z0-9 ]"), " ").trim()
        val parts = clean.split(Regex(" +"))
        // The first word must be all digits; "12B Oak", or an address that starts with a street
        // name, returns null.
        val number = parts.firstOrNull()?.takeIf { it.isNotEmpty() && it.all(Char::isDigit) }
            ?: return null
        // The first later word of at least two characters that is not a directional or street type
        // keys the match, so "500 N Main St" keys on MAIN.
        val token = parts.drop(1).firstOrNull { it !in SKIP && it.length >= 2 } ?: return null
        // Cleaning leaves only A–Z, digits and spaces, so no quote can reach the interpolated
        // clause.
        return "PROP_ADDR LIKE '$number %$token%'"
    }

    // Directionals/street-types that must not key the PROP_ADDR match.
    private val SKIP = setOf("N","S","E","W","NE","NW","SE","SW","NORTH","SOUTH","EAST","WEST",
        "RD","ROAD","ST","STREET","DR","DRIVE","AVE","AVENUE","BLVD","LN","LANE","CT","HWY",
        "PKWY","PL","PLZ","WAY","CIR","TRL","STE","SUITE","APT","UNIT")

    /**
     * Each position is read as [lon, lat] from its first two numbers; any further coordinate is
     * ignored.
     */
    private fun parseRing(a: JSONArray): List<DoubleArray> =
        (0 until a.length()).map { val p = a.getJSONArray(it); doubleArrayOf(p.getDouble(0), p.getDouble(1)) }

    /** Outer polygon rings (lon,lat); empty for other geometry types. */
    private fun rings(geom: JSONObject): List<List<DoubleArray>> {
        // Only the outer ring (index 0) of each polygon is kept, so holes are dropped; a
        // MultiPolygon gives one ring per part.
        val c = geom.getJSONArray("coordinates")
        return when (geom.optString("type")) {
            "Polygon" -> listOf(parseRing(c.getJSONArray(0)))
            "MultiPolygon" -> (0 until c.length()).map { parseRing(c.getJSONArray(it).getJSONArray(0)) }
            else -> emptyList()
        }
    }

    /** Ray-cast point-in-polygon test on a lon/lat ring. */
    internal fun inside(r: List<DoubleArray>, x: Double, y: Double): Boolean {
        // c flips each time a ray from (x, y) toward larger x crosses an edge, so an odd count
        // means inside. j trails i, which makes the first edge the closing one from the last
        // vertex to the first.
        var c = false; var j = r.size - 1
        for (i in r.indices) {
            // Only edges straddling latitude y count. Equal end latitudes never pass this test, so
            // the division below never sees zero.
            if ((r[i][1] > y) != (r[j][1] > y)) {
                // t is the edge's longitude at latitude y. For the square (0,0),(2,0),(2,2),(0,2)
                // and point (1,1), the edges at t=2 and t=0 straddle; only t=2 lies east, so the
                // result is true.
                val t = (r[j][0] - r[i][0]) * (y - r[i][1]) / (r[j][1] - r[i][1]) + r[i][0]
                if (x < t) c = !c
            }; j = i
        }; return c
    }

    /** US Structures footprints within [meters] of the place, optionally narrowed by [where]. */
    private suspend fun structures(p: Place, meters: Int, where: String?): List<Bld> {
        // Asks for structures intersecting a circle of the given radius around the point, in WGS84
        // (4326) both ways, as GeoJSON with only address and area fields.
        val j = get("$FEMA?geometry=${p.lon},${p.lat}" +
                "&geometryType=esriGeometryPoint&inSR=4326&spatialRel=esriSpatialRelIntersects&distance=" +
                "$meters&units=esriSRUnit_Meter&outFields=PROP_ADDR,SQMETERS&outSR=4326&f=geojson" +
                (if (where == null) "" else "&where=${enc(where)}"))
            ?: return emptyList()
        // An error reply without a features array gives an empty list.
        val arr = runCatching { JSONObject(j).getJSONArray("features") }.getOrNull() ?: return emptyList()
        // flatMap lets one MultiPolygon feature yield several Bld entries sharing its area and
        // address.
        return (0 until arr.length()).map { arr.getJSONObject(it) }.flatMap { f ->
            val props = f.optJSONObject("properties") ?: JSONObject()
            // Rings under four positions are dropped; GeoJSON repeats the first point at the end,
            // so even a triangle has four.
            rings(f.getJSONObject("geometry"))
                .filter { it.size >= 4 }
                .map { ring ->
                    Bld(ring, props.optDouble("SQMETERS", 0.0),
                        if (props.isNull("PROP_ADDR")) "" else props.optString("PROP_ADDR"))
                }
        }
    }

    /**
     * Building footprints for a place. A US Structures match on the typed
     * house number and street wins outright, largest first. Otherwise nearby
     * structures (or OpenStreetMap footprints when there are none), those
     * containing the point first, then closest, at most 8.
     */
    suspend fun buildings(p: Place): List<Bld> {
        // With an address filter the radius widens to 1000 m, because the match, not the distance,
        // picks the building; these results are sorted largest first and are not cut to 8.
        addressFilter(p.name)?.let { keyed ->
            val matched = structures(p, 1000, keyed)
            if (matched.isNotEmpty()) return matched.sortedByDescending { it.sqm }
        }
        // coslat squared weights east–west degree differences like ground distance; at latitude 60
        // a degree of longitude counts as half a degree of latitude, a quarter once squared.
        val coslat = cos(Math.toRadians(p.lat))
        // Without a filter, structures within 120 m are taken; only when none come back do
        // OpenStreetMap footprints take over, with area from Outside.areaSqm and no address.
        var got = structures(p, 120, null)
        if (got.isEmpty()) {
            got = Outside.footprints(p.lat, p.lon).map { Bld(it, Outside.areaSqm(it), "") }
        }
        // The first key puts rings containing the point first; the second orders by squared
        // distance from each ring's vertex mean to the point.
        return got.sortedWith(
            compareBy<Bld> { if (inside(it.ring, p.lon, p.lat)) 0 else 1 }
                .thenBy { b ->
                    val cx = b.ring.sumOf { it[0] } / b.ring.size
                    val cy = b.ring.sumOf { it[1] } / b.ring.size
                    (cx - p.lon) * (cx - p.lon) * coslat * coslat + (cy - p.lat) * (cy - p.lat)
                }
        ).take(8)
    }

    /**
     * Plan of the footprint on a plain sheet with scale bar and north arrow,
     * saved as a JPEG. Null when the footprint is too small or anything fails.
     */
    fun drawPlan(ctx: Context, ring: List<DoubleArray>, id: String, adjust: Float = 1f): Outline? =
        runCatching {
            // lat0 is the mean vertex latitude, giving one east and one north scale for the whole
            // ring through mPerDegLon and mPerDegLat.
            val lat0 = ring.sumOf { it[1] } / ring.size
            val mLon = mPerDegLon(lat0); val mLat = mPerDegLat(lat0)
            val x = ring.map { it[0] * mLon }
            val y = ring.map { -it[1] * mLat }  // meters east, meters south (canvas y-down)
            // A footprint spanning under 2 in either direction returns null before any bitmap is
            // made.
            val spanE = x.max() - x.min(); val spanN = y.max() - y.min()
            if (spanE < 2 || spanN < 2) return null
            // The margin is 15% of the longer span on every side. A 20 by 10 m footprint gets 3 m
            // margins and a 26 by 16 m world, so the sheet is 1400 by 862 px at about 53.8 px per
            // meter.
            val extendM = 0.15 * maxOf(spanE, spanN)
            val worldW = spanE + 2 * extendM
            val worldH = spanN + 2 * extendM
            // Height follows the world aspect, clamped to 300–4000 px; drawing always uses the
            // width-based scale sc, so shapes keep their proportions.
            val outW = 1400; val outH = (outW * worldH / worldW).roundToInt().coerceIn(300, 4000)
            val sc = outW / worldW
            val sheet = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)
            val c = Canvas(sheet)
            // JPEG keeps no alpha, so the sheet colour is filled before anything else.
            c.drawColor(0xFFE4EBF2.toInt())
            val path = Path()
            for (i in ring.indices) {
                // Each vertex is shifted so the world's west and north edges sit at the margin,
                // then scaled to pixels.
                val px = ((x[i] - x.min() + extendM) * sc).toFloat()
                val py = ((y[i] - y.min() + extendM) * sc).toFloat()
                if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
            }
            path.close()
            // White fill first, then a 10 px dark stroke over it, so the fill never covers the
            // outline; mitered joins keep corners square.
            c.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() })
            c.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xFF0B2239.toInt(); style = Paint.Style.STROKE; strokeWidth = 10f
                strokeJoin = Paint.Join.MITER })
            // sc goes in as pixels per meter, and onPhoto=false selects dark ink with no backing
            // plates.
            furniture(c, outW, outH, worldW, sc, adjust, onPhoto = false)
            // The id names the file, so drawing the same id again overwrites the earlier plan.
            val dir = File(ctx.filesDir, "plans").apply { mkdirs() }
            val f = File(dir, "$id.jpg")
            FileOutputStream(f).use { sheet.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            // Carries the path, the width/height aspect, the world width and footprint spans
            // scaled by adjust, the lon/lat of the sheet's top-left corner, and the unscaled world
            // size in meters.
            Outline(f.absolutePath, outW.toFloat() / outH, (worldW * adjust).toFloat(),
                (spanE * adjust).toFloat(), (spanN * adjust).toFloat(),
                (x.min() - extendM) / mLon, -(y.min() - extendM) / mLat, worldW, worldH)
        }.getOrNull()

    /** One 256px imagery tile, kept in a small in-memory cache. */
    private suspend fun tile(z: Int, x: Int, y: Int): Bitmap? = withContext(Dispatchers.IO) {
        // The key doubles as the URL suffix, in z/y/x order, row before column.
        val key = "$z/$y/$x"
        // A cache hit returns without touching the network.
        tileCache[key]?.let { return@withContext it }
        try {
            val c = URL("$TILES/$key").openConnection() as HttpURLConnection
            try {
                c.connectTimeout = 10000; c.readTimeout = 20000
                c.setRequestProperty("User-Agent", UA)
                if (c.responseCode != 200) return@withContext null
                // A body that does not decode to an image counts as a missing tile.
                val bmp = BitmapFactory.decodeStream(c.inputStream) ?: return@withContext null
                // Once more than 40 tiles are held, the whole cache is emptied before adding, so
                // it never holds more than 41 bitmaps.
                if (tileCache.size > 40) tileCache.clear()
                tileCache[key] = bmp
                bmp
            } finally { c.disconnect() }
        } catch (e: Exception) { null }
    }

    // Recently fetched tiles, keyed "z/y/x".
    private val tileCache = HashMap<String, Bitmap>()

    /** Web-Mercator world pixel of a lon/lat at zoom [z]. */
    fun mercatorPx(lon: Double, lat: Double, z: Int): Pair<Double, Double> {
        // n is the world width in pixels at this zoom, 256 × 2^z; at zoom 9 that is 131072.
        val n = 256.0 * (1 shl z)
        val sin = sin(Math.toRadians(lat))
        // x is linear in longitude; y is the Mercator formula in log form, 0 at the north edge and
        // n at the south. At zoom 0, lon 0 and lat 0 give (128, 128).
        return (lon + 180) / 360 * n to (0.5 - ln((1 + sin) / (1 - sin)) / (4 * Math.PI)) * n
    }

    /**
     * Satellite image of the footprint with the outline, scale bar and north
     * arrow drawn on, saved as a JPEG. Returns its path, or null when a tile
     * is missing or anything fails.
     */
    suspend fun satellite(ctx: Context, ring: List<DoubleArray>, id: String, adjust: Float = 1f): String? =
        runCatching {
            // Projection, margin and sizing repeat drawPlan exactly, so the photo is framed like
            // the plan.
            val lat0 = ring.sumOf { it[1] } / ring.size
            val mLon = mPerDegLon(lat0); val mLat = mPerDegLat(lat0)
            val x = ring.map { it[0] * mLon }
            val y = ring.map { -it[1] * mLat }
            val spanE = x.max() - x.min(); val spanN = y.max() - y.min()
            if (spanE < 2 || spanN < 2) return null
            val extendM = maxOf(spanE, spanN) * 0.15
            val worldW = spanE + 2 * extendM
            val worldH = spanN + 2 * extendM
            val outW = 1400; val outH = (outW * worldH / worldW).roundToInt().coerceIn(300, 4000)
            val sc = outW / worldW
            // West and top come from the margin corner; east and bottom add the world size back in
            // degrees.
            val lon0 = (x.min() - extendM) / mLon
            val latTop = -(y.min() - extendM) / mLat
            val lon1 = lon0 + worldW / mLon
            val latBottom = latTop - worldH / mLat
            // Deepest zoom, from 19 down to 14, that needs at most 20 tiles.
            var z = 19
            var tl = mercatorPx(lon0, latTop, 19)
            var br = mercatorPx(lon1, latBottom, 19)
            // Tile columns times tile rows spanned by the two corner pixels, inclusive; corners in
            // columns 10–12 and rows 5–6 give 3 × 2 = 6.
            fun count(): Int =
                (((br.first / 256).toInt()) - ((tl.first / 256).toInt()) + 1) *
                        (((br.second / 256).toInt()) - ((tl.second / 256).toInt()) + 1)
            // Each step down halves the pixel count; zoom 14 is the floor, so a very large
            // footprint can still need more than 20 tiles.
            while (count() > 20 && z > 14) {
                z--
                tl = mercatorPx(lon0, latTop, z)
                br = mercatorPx(lon1, latBottom, z)
            }
            val tx0 = (tl.first / 256).toInt(); val ty0 = (tl.second / 256).toInt()
            val tx1 = (br.first / 256).toInt(); val ty1 = (br.second / 256).toInt()
            // The mosaic covers whole tiles, so its origin is the tile-aligned world pixel
            // (tx0·256, ty0·256).
            val mosaic = Bitmap.createBitmap((tx1 - tx0 + 1) * 256, (ty1 - ty0 + 1) * 256, Bitmap.Config.ARGB_8888)
            val mc = Canvas(mosaic)
            for (tx in tx0..tx1) for (ty in ty0..ty1) {
                // One missing tile abandons the image and returns null instead of saving a partial
                // mosaic.
                val t = tile(z, tx, ty) ?: return null   // imagery or nothing
                mc.drawBitmap(t, ((tx - tx0) * 256).toFloat(), ((ty - ty0) * 256).toFloat(), null)
            }
            // Crop the footprint world rect out of the mosaic → output canvas.
            val out = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)
            val c = Canvas(out)
            // ox and oy move world pixels into mosaic pixels; the source rect is the padded world,
            // stretched to the output with bitmap filtering.
            val ox = tx0 * 256.0; val oy = ty0 * 256.0
            c.drawBitmap(mosaic,
                Rect((tl.first - ox).roundToInt(), (tl.second - oy).roundToInt(),
                     (br.first - ox).roundToInt(), (br.second - oy).roundToInt()),
                Rect(0, 0, outW, outH), Paint(Paint.FILTER_BITMAP_FLAG))
            // Outline dressed for satellite: dark halo under a bright stroke.
            val path = android.graphics.Path()
            // Same meter-to-pixel mapping as drawPlan; it lines up because the crop above covers
            // exactly the padded world.
            for (i in ring.indices) {
                val px = ((x[i] - x.min() + extendM) * sc).toFloat()
                val py = ((y[i] - y.min() + extendM) * sc).toFloat()
                if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
            }
            path.close()
            // The 16 px dark stroke under the 8 px yellow one leaves a 4 px halo on each side.
            c.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xFF061829.toInt(); style = Paint.Style.STROKE; strokeWidth = 16f
                strokeJoin = Paint.Join.MITER })
            c.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xFFFFE600.toInt(); style = Paint.Style.STROKE; strokeWidth = 8f
                strokeJoin = Paint.Join.MITER })
            // onPhoto=true adds dark plates so the scale bar and arrow stay readable over imagery.
            furniture(c, outW, outH, worldW, sc, adjust, onPhoto = true)
            // Imagery credit, right-aligned 16 px in from the bottom-right corner, with a shadow
            // for contrast.
            c.drawText("Imagery: Esri, Maxar, Earthstar Geographics", (outW - 16).toFloat(), (outH - 16).toFloat(),
                Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt(); textSize = 24f
                    textAlign = Paint.Align.RIGHT; setShadowLayer(4f, 0f, 0f, 0xFF000000.toInt()) })
            val dir = File(ctx.filesDir, "plans").apply { mkdirs() }
            // The -sat suffix lets the photo sit beside the plan of the same id without
            // overwriting it.
            val f = File(dir, "$id-sat.jpg")
            FileOutputStream(f).use { out.compress(Bitmap.CompressFormat.JPEG, 88, it) }
            f.absolutePath
    }.getOrNull()

    /** Round scale-bar length in feet closest to [targetFt]. */
    private fun niceScaleFt(targetFt: Double): Int =
        listOf(5, 10, 20, 25, 50, 100, 200, 500, 1000).minByOrNull { abs(it - targetFt) } ?: 20

    /**
     * Scale bar (feet) and north arrow.
     * @param k pixels per meter of the canvas.
     * @param onPhoto true = light furniture on dark plates over a photo; false = ink.
     */
    private fun furniture(c: Canvas, w: Int, h: Int, worldW: Double, k: Double, adjust: Float, onPhoto: Boolean) {
        // A fifth of the world width, in feet at 3.28084 per meter and scaled by adjust, is
        // rounded to a listed length: a 26 m world is about 85 ft, a fifth is 17, nearest is 20.
        val lenFt = niceScaleFt(worldW * adjust * 3.28084 / 5)   // about a fifth of the sheet width
        // Converts back to pixels by dividing by 3.28084 and adjust, then multiplying by k; 20 ft
        // at about 53.8 px/m is about 328 px.
        val lenPx = (lenFt / 3.28084 / adjust * k).toFloat()
        val ink = if (onPhoto) 0xFFFFFFFF.toInt() else 0xFF0B2239.toInt()
        // Scale bar, bottom-left, over a dark plate when on the photo.
        if (onPhoto) c.drawRoundRect(14f, h - 104f, maxOf(lenPx, 110f) + 46f, h - 12f, 14f, 14f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xB3061829.toInt() })
        val bar = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ink; strokeWidth = 6f; textSize = 34f }
        // The bar runs 34 px above the bottom from x=30, with 24 px end ticks and the label above
        // it at h−56.
        c.drawLine(30f, h - 34f, 30f + lenPx, h - 34f, bar)
        c.drawLine(30f, h - 46f, 30f, h - 22f, bar)
        c.drawLine(30f + lenPx, h - 46f, 30f + lenPx, h - 22f, bar)
        c.drawText("$lenFt ft", 30f, h - 56f, bar)
        // North arrow, top-right. Canvas is y-down: north is up.
        val cx = w - 110f; val cy = 112f
        if (onPhoto) c.drawCircle(cx, cy, 108f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xB3061829.toInt() })
        // The ring stroke stays dark even on photos, where it sits on a white disc.
        val arrow = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF0B2239.toInt(); style = Paint.Style.STROKE; strokeWidth = 4f }
        // The disc is opaque white on photos and 80% white on plans.
        c.drawCircle(cx, cy, 62f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = if (onPhoto) 0xFFFFFFFF.toInt() else 0xCCFFFFFF.toInt() })
        c.drawCircle(cx, cy, 62f, arrow)
        // A red-orange triangle points up to north and a grey one down to south, each tip 54 px
        // from the centre.
        c.drawPath(android.graphics.Path().apply { moveTo(cx, cy - 54f); lineTo(cx - 14f, cy); lineTo(cx + 14f, cy); close() },
            Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFBF4318.toInt() })
        c.drawPath(android.graphics.Path().apply { moveTo(cx, cy + 54f); lineTo(cx - 14f, cy); lineTo(cx + 14f, cy); close() },
            Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF7F93A6.toInt() })
        // Letters sit outside the 62 px ring; E and W baselines drop 12 px so the letters centre
        // on the horizontal axis.
        c.drawText("N", cx, cy - 74f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = if (onPhoto) 0xFFFFFFFF.toInt() else 0xFF0B2239.toInt(); textSize = 34f; textAlign = Paint.Align.CENTER; isFakeBoldText = true })
        c.drawText("S", cx, cy + 100f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = if (onPhoto) 0xFFFFFFFF.toInt() else 0xFF0B2239.toInt(); textSize = 34f; textAlign = Paint.Align.CENTER; isFakeBoldText = true })
        c.drawText("E", cx + 62f + 22f, cy + 12f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = if (onPhoto) 0xFFFFFFFF.toInt() else 0xFF0B2239.toInt(); textSize = 34f; textAlign = Paint.Align.CENTER; isFakeBoldText = true })
        c.drawText("W", cx - 62f - 26f, cy + 12f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = if (onPhoto) 0xFFFFFFFF.toInt() else 0xFF0B2239.toInt(); textSize = 34f; textAlign = Paint.Align.CENTER; isFakeBoldText = true })
    }
}
