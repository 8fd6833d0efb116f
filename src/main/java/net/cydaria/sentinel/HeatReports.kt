/*
 * Turns position-tagged signal readings into a coloured coverage grid and builds shareable exports
 * from it. computeHeat fills the grid, and heatColor and mix map each cell's dBm onto a three-stop
 * colour ramp. heatBitmap turns the grid into pixels, which composePicture layers over the floor
 * plan and the walked path. sharePdf lays that picture out with grade, legend, findings and speed
 * rows on one US Letter page in points, while shareCsv and shareGeoJson write text. Every export
 * is written through reportFile into the cache "reports" folder and sent through share.
 */
package net.cydaria.sentinel

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import kotlin.math.roundToInt

/** Signal-strength colours, ARGB. */
const val HEAT_POOR = 0xFFF2784B.toInt()       // at -85 dBm
const val HEAT_FAIR = 0xFFF2C94C.toInt()       // -67.5
const val HEAT_GOOD = 0xFF3DD6B0.toInt()       // -50

/**
 * Interpolate the readings into a grid by inverse-distance weighting; cells farther than
 * 0.17 from every reading stay NaN.
 */
fun computeHeat(rs: List<Reading>, aspect: Float): Heat {
    val cols = 48
    // Aspect is width over height, as composePicture uses it, so rows keep cells roughly square:
    // aspect 1.5 gives 32 rows, and aspect 0.25 would give 192 but is clamped to 110.
    val rows = (cols / aspect).roundToInt().coerceIn(24, 110)
    val v = FloatArray(cols * rows) { Float.NaN }
    if (rs.isEmpty()) return Heat(cols, rows, v)

    // Subsample long walks: the field does not need every point.
    val step = rs.size / 350 + 1
    val src = rs.filterIndexed { i, _ -> i % step == 0 }

    // The radius is compared squared, so no square root is needed per reading.
    val rr = 0.17f * 0.17f
    for (gy in 0 until rows) for (gx in 0 until cols) {
        // Cell centres are in the same 0..1 plan coordinates as the readings.
        val px = (gx + 0.5f) / cols
        val py = (gy + 0.5f) / rows
        var wSum = 0f
        var acc = 0f
        var near = false
        for (r in src) {
            val dx = r.x - px
            // x is a fraction of width and y a fraction of height, so dividing dy by width/height
            // expresses both in plan-width units.
            val dy = (r.y - py) / aspect          // aspect-correct metric
            val d2 = dx * dx + dy * dy
            if (d2 < rr) near = true              // cell is near a walked reading
            // The weight falls with the fourth power of distance. Every reading contributes, not
            // only near ones, and the small constant keeps a reading exactly on a cell centre from
            // dividing by zero while letting it dominate.
            val wi = 1f / (d2 * d2 + 1e-6f)
            wSum += wi
            acc += wi * r.v
        }
        // The proximity test only decides whether a cell is filled. wSum is positive whenever src
        // is non-empty.
        if (near) v[gy * cols + gx] = acc / wSum
    }
    return Heat(cols, rows, v)
}

fun heatColor(dbm: Float): Int {
    // -85 dBm maps to 0 and -50 to 1, clamped outside that range. -67.5 gives t 0.5, exactly
    // HEAT_FAIR, and -76.25 gives 0.25, halfway between poor and fair.
    val t = ((dbm + 85f) / 35f).coerceIn(0f, 1f)
    return if (t < .5f) mix(HEAT_POOR, HEAT_FAIR, t * 2) else mix(HEAT_FAIR, HEAT_GOOD, (t - .5f) * 2)
}

private fun mix(a: Int, b: Int, f: Float): Int {
    // Each channel is interpolated linearly and truncated. Alpha is forced opaque whatever the
    // inputs hold.
    val r = ((a shr 16 and 255) + ((b shr 16 and 255) - (a shr 16 and 255)) * f).toInt()
    val g = ((a shr 8 and 255) + ((b shr 8 and 255) - (a shr 8 and 255)) * f).toInt()
    val bl = ((a and 255) + ((b and 255) - (a and 255)) * f).toInt()
    return (0xFF shl 24) or (r shl 16) or (g shl 8) or bl
}

/** The heat grid as a bitmap, with NaN cells left transparent. */
fun heatBitmap(h: Heat): Bitmap {
    // Value 0 is fully transparent. The grid is row-major like the bitmap, so cell gy*cols+gx
    // lands at pixel (gx, gy).
    val px = IntArray(h.w * h.h) { i ->
        if (h.v[i].isNaN()) 0 else heatColor(h.v[i])
    }
    return Bitmap.createBitmap(px, h.w, h.h, Bitmap.Config.ARGB_8888)
}

// ---- export ------------------------------------------------------------------

/** Composite plan + heat map + walked path onto one shareable picture. */
fun composePicture(s: Survey, heat: Heat, width: Int = 900): Bitmap {
    // The width of 900 with aspect 1.5 gives 600.
    val h = (width / s.aspect).roundToInt()
    val out = Bitmap.createBitmap(width, h, Bitmap.Config.ARGB_8888)
    val c = Canvas(out)
    val dst = RectF(0f, 0f, width.toFloat(), h.toFloat())
    c.drawColor(0xFFE9EEF3.toInt())

    s.plan?.let { p ->
        val bm = BitmapFactory.decodeFile(p)
        if (bm != null) c.drawBitmap(bm, null, dst, Paint(Paint.FILTER_BITMAP_FLAG))
    }

    // An alpha of 185 out of 255 lets the plan show through the heat colours.
    val hp = Paint(Paint.FILTER_BITMAP_FLAG).also { it.alpha = 185 }
    c.drawBitmap(heatBitmap(heat), null, dst, hp)

    val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF06182B.toInt(); style = Paint.Style.STROKE
        strokeWidth = 3f
    }
    for (i in 1 until s.taps.size) {
        // A tap flagged brk starts a new stretch, so no line joins it to the previous tap.
        if (s.taps[i].brk) continue
        c.drawLine(
            s.taps[i - 1].x * width, s.taps[i - 1].y * h,
            s.taps[i].x * width, s.taps[i].y * h, line,
        )
    }
    c.drawRect(dst, line)
    return out
}

/** A headline for the weakest spot plus advice a non-technical reader can act on. */
fun findings(heat: Heat): Pair<String, String> {
    // Cut-offs: -67 and above counts as fine, -75 up to -67 as a dip, and anything lower as a weak
    // spot.
    if (heat.covered == 0) return "Not enough readings" to "Walk more of the floor and tap your position as you go."
    val w = heat.weakest
    return when {
        w >= -67 -> "No weak spots found" to
            "Every place you walked had a signal strong enough for video calls and streaming."
        w >= -75 -> "Signal dips toward ${heat.weakWhere()}" to
            "It should still work there, but video calls may stutter at busy times. Moving the Wi-Fi box closer, or away from thick walls, would help."
        else -> "Weak spot toward ${heat.weakWhere()}" to
            "Video calls and streaming may freeze there. Move the Wi-Fi box toward that area, or add a second access point or mesh node near it."
    }
}

/** Render the report to a one-page PDF and hand it to the share sheet. */
fun sharePdf(ctx: Context, s: Survey, heat: Heat) {
    val pdf = PdfDocument()
    val pw = 612
    val ph = 792
    val page = pdf.startPage(PdfDocument.PageInfo.Builder(pw, ph, 1).create())
    val c = page.canvas
    val ink = 0xFF0B2239.toInt()
    val muted = 0xFF4A6278.toInt()
    val title = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ink; textSize = 22f; isFakeBoldText = true
    }
    val body = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = muted; textSize = 12f }
    val head = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ink; textSize = 15f; isFakeBoldText = true
    }

    c.drawText("Wi-Fi coverage report", 40f, 56f, title)
    c.drawText(
        "${s.name}  -  ${Store.stamp(s.created)}  -  network: ${s.ssid.ifBlank { "(name hidden)" }}",
        40f, 76f, body,
    )

    // The map, scaled to sit left of the headline figures.
    val bm = composePicture(s, heat)
    val maxW = 380f
    val maxH = 430f
    // The map is fitted inside 380 by 430 keeping its proportions. A 900x600 picture scales by
    // min(0.422, 0.717), giving 380 by 253.
    val scale = minOf(maxW / bm.width, maxH / bm.height)
    val drawW = bm.width * scale
    val drawH = bm.height * scale
    val into = RectF(40f, 96f, 40f + drawW, 96f + drawH)
    c.drawBitmap(bm, null, into, Paint(Paint.FILTER_BITMAP_FLAG))

    // Right column: grade, legend and headline figures.
    val rx = 450f
    // The three paints are reused and mutated between sections, so each section resets the colour,
    // size and boldness it needs before drawing.
    body.color = muted; body.textSize = 12f
    c.drawText("Overall", rx, 112f, body)
    head.textSize = 64f; head.color = ink
    c.drawText(heat.grade, rx, 176f, head)
    head.textSize = 13f; head.isFakeBoldText = false
    c.drawText(heat.gradeWord, rx, 198f, head)

    // Legend
    var ly = 226f
    val swatch = Paint()
    body.color = ink; body.textSize = 13f
    for ((col, lab) in listOf(HEAT_GOOD to "Strong", HEAT_FAIR to "Okay", HEAT_POOR to "Weak")) {
        swatch.color = col
        c.drawRect(rx, ly, rx + 14f, ly + 14f, swatch)
        c.drawText(lab, rx + 22f, ly + 12f, body); ly += 22f
    }

    val pct = (heat.goodShare * 100).roundToInt()
    c.drawText("$pct% of the walked area", rx, 312f, body)
    c.drawText("is -67 dBm or better.", rx, 328f, body)
    c.drawText("Weakest point: ${heat.weakest} dBm", rx, 352f, body)

    // Findings under the map.
    var y = 96f + drawH + 36f
    val (headline, advice) = findings(heat)
    head.textSize = 15f; head.isFakeBoldText = true
    c.drawText(headline, 40f, y, head); y += 20f
    head.isFakeBoldText = false
    body.color = ink; body.textSize = 12f
    for (line in wrap(advice, body, 532f)) {
        c.drawText(line, 40f, y, body); y += 16f
    }

    speedLines(s.speed).takeIf { it.isNotEmpty() }?.let { rows ->
        if (y + 30f + rows.size * 16f < ph - 47f) {
            y += 14f
            head.textSize = 15f; head.isFakeBoldText = true
            c.drawText("Speed check", 40f, y, head); y += 20f
            head.isFakeBoldText = false; body.textSize = 12f
            for ((label, value) in rows) {
                body.color = muted; c.drawText(label, 40f, y, body)
                body.color = ink; c.drawText(value, 260f, y, body); y += 16f
            }
        }
    }

    body.color = muted; body.textSize = 10f
    c.drawText(
        "Made with Signal Survey - Example Company. Colours show measured signal where the survey was walked.",
        40f, ph - 32f, body,
    )
    // The page must be finished before writeTo, and the document is closed only after writing.
    pdf.finishPage(page)

    val file = reportFile(ctx, "${safe(s.name)}.pdf")
    FileOutputStream(file).use { pdf.writeTo(it) }
    pdf.close()
    share(ctx, file, "application/pdf", "Share report")
}

/**
 * Greedy word wrap on single spaces. A word wider than the limit still gets a line of its own,
 * unbroken.
 */
private fun wrap(text: String, p: Paint, width: Float): List<String> {
    val lines = mutableListOf<String>()
    var cur = ""
    for (w in text.split(" ")) {
        val t = if (cur.isEmpty()) w else "$cur $w"
        if (p.measureText(t) > width && cur.isNotEmpty()) { lines.add(cur); cur = w } else cur = t
    }
    if (cur.isNotEmpty()) lines.add(cur)
    return lines
}

fun shareCsv(ctx: Context, s: Survey) {
    val sb = StringBuilder("type,x,y,dbm,ssid,bssid,band_ghz,channel,width_mhz,security\n")
    for (r in s.readings())
        // Reading rows fill only the position, dBm and survey network name, and leave the
        // access-point columns empty.
        sb.append("reading,${r.x},${r.y},${r.v},\"${s.ssid.replace("\"", "\"\"")}\",,,,,\n")
    for (n in s.accessPoints())
        sb.append("ap,,,${n.level},\"${n.ssid.replace("\"", "\"\"")}\",${n.bssid},${band(n.freq)},${channel(n.freq)},${widthMhz(n.width)},${security(n.caps)}\n")
    val f = reportFile(ctx, "${safe(s.name)}.csv")
    f.writeText(sb.toString())
    share(ctx, f, "text/csv", "Export CSV")
}

/** A drive as GeoJSON, handed to the share sheet. */
fun shareGeoJson(ctx: Context, d: Drive) {
    val f = reportFile(ctx, "drive-${d.id}.geojson")
    f.writeText(d.geoJson())
    share(ctx, f, "application/geo+json", "Export drive")
}

/**
 * The folder is created on demand. A second export with the same name replaces the earlier file.
 */
private fun reportFile(ctx: Context, name: String) =
    File(File(ctx.cacheDir, "reports").apply { mkdirs() }, name)

/**
 * Keeps letters, digits, spaces, underscores and hyphens: "Home #2!" becomes "Home 2", and a name
 * with none of those becomes "survey".
 */
private fun safe(n: String) = n.replace(Regex("[^A-Za-z0-9 _-]"), "").trim().ifBlank { "survey" }

private fun share(ctx: Context, f: File, mime: String, title: String) {
    // The authority is the package name plus ".files", which must match a FileProvider declared
    // for the app. The read grant lets the chosen app open the cached file.
    val uri: Uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", f)
    val i = Intent(Intent.ACTION_SEND).setType(mime)
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    ctx.startActivity(Intent.createChooser(i, title))
}
