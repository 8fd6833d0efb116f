/*
 * Keeps surveys and drives as one JSON file each under the app's files directory, named by id, and
 * stores site plans as JPEGs whose paths a survey holds. Listing reads every file, drops any that
 * fail to parse and sorts newest first by created, while saving overwrites the file with the same
 * id. Plan import opens the picked image three times through fresh streams: once for EXIF
 * orientation, once for its bounds and once for a subsampled bitmap that is then scaled, rotated
 * and written out.
 */
package net.cydaria.sentinel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

// On-device persistence: each survey is one JSON file, each drive is one JSON file,
// and site plans are JPEGs referenced by path from their survey.
object Store {
    /**
     * The folder is created on every call, so no caller has to check for it first.
     */
    private fun dir(ctx: Context, name: String): File =
        File(ctx.filesDir, name).apply { mkdirs() }

    /**
     * The id is the current local time to the second in a fixed-width form, so ids sort as text in
     * time order.
     */
    fun newId(): String = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())

    /**
     * Human-readable label for epoch millis t, in the device time zone with US month names.
     */
    fun stamp(t: Long): String = SimpleDateFormat("MMM d, h:mm a", Locale.US).format(Date(t))

    // --- surveys ---

    fun save(ctx: Context, s: Survey) = saveText(ctx, s.id, s.toJson().toString())

    /** Writes surveys/<id>.json through a temp file that is then renamed into place, so
     *  an interrupted write can't leave a half-written (unparseable, silently dropped)
     *  JSON file where a good one used to be. */
    fun saveText(ctx: Context, id: String, text: String) {
        val dst = File(dir(ctx, "surveys"), "$id.json")
        // The temp file sits beside the target, so the rename stays within one directory.
        val tmp = File(dst.path + ".tmp")
        tmp.writeText(text)
        if (!tmp.renameTo(dst)) {
            // rename failed — fall back to a direct write
            dst.writeText(text)
            tmp.delete()
        }
    }

    /**
     * A file that fails to read or parse is skipped rather than failing the whole list.
     */
    fun surveys(ctx: Context): List<Survey> =
        dir(ctx, "surveys").listFiles { f -> f.name.endsWith(".json") }
            .orEmpty()
            .mapNotNull { runCatching { Survey.fromJson(JSONObject(it.readText())) }.getOrNull() }
            .sortedByDescending { it.created }

    /** The survey still being logged, if any — resume after a drop-off / crash. */
    fun inProgress(ctx: Context): Survey? = surveys(ctx).firstOrNull { !it.done }

    /** Loads one survey by id, or null if it is missing or unreadable. */
    fun survey(ctx: Context, id: String): Survey? = runCatching {
        Survey.fromJson(JSONObject(File(dir(ctx, "surveys"), "$id.json").readText()))
    }.getOrNull()

    /**
     * Also removes the plan and sat images the survey points to; a file that is already gone just
     * makes delete return false.
     */
    fun delete(ctx: Context, s: Survey) {
        File(dir(ctx, "surveys"), "${s.id}.json").delete()
        s.plan?.let { File(it).delete() }
        s.sat?.let { File(it).delete() }
    }

    // --- drives ---

    fun save(ctx: Context, d: Drive) {
        File(dir(ctx, "drives"), "${d.id}.json").writeText(d.toJson().toString())
    }

    /**
     * Unlike surveys, every file in drives is tried, and any that fail parsing are dropped.
     */
    fun drives(ctx: Context): List<Drive> =
        dir(ctx, "drives").listFiles().orEmpty()
            .mapNotNull { runCatching { Drive.fromJson(JSONObject(it.readText())) }.getOrNull() }
            .sortedByDescending { it.created }

    fun delete(ctx: Context, d: Drive) {
        File(dir(ctx, "drives"), "${d.id}.json").delete()
    }

    // --- plans ---

    /** Scratch file for a just-taken camera photo. */
    fun planTemp(ctx: Context): File = File(dir(ctx, "plans"), "camera.jpg")

    /** Downsample [uri] into plans/<id>.jpg (long edge ≤ ~1600 px) and bake in the EXIF
        rotation. Returns the stored path + width/height ratio, or null if undecodable. */
    fun importPlan(ctx: Context, uri: Uri, id: String): Pair<String, Float>? = runCatching {
        // Orientation is read from its own stream; a null stream means no rotation.
        val rotation = ctx.contentResolver.openInputStream(uri)?.use { input ->
            when (ExifInterface(input).getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL
            )) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        } ?: 0f
        // The first pass reads only the dimensions and allocates no pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        ctx.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, bounds)
        }
        var sample = 1
        // Halves until the long edge is at most 3200; for example, an 8000 px edge gives sample 4,
        // which decodes at 2000. If the bounds could not be read, the loop never runs and sample
        // stays 1.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 3200) sample *= 2
        val decoded = ctx.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply {
                inSampleSize = sample
            })
        } ?: return null
        val maxSide = maxOf(decoded.width, decoded.height)
        val matrix = Matrix()
        // Scale and rotation share one matrix, so createBitmap makes one copy; for example, a
        // 2000x1500 decode scales by 0.8 to 1600x1200, and a 90° turn then yields 1200x1600.
        if (maxSide > 1600) matrix.postScale(1600f / maxSide, 1600f / maxSide)
        if (rotation != 0f) matrix.postRotate(rotation)
        val out = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        val file = File(dir(ctx, "plans"), "$id.jpg")
        file.outputStream().use { out.compress(Bitmap.CompressFormat.JPEG, 88, it) }
        // The ratio is taken after rotation, so it matches the stored image; 1200x1600 gives 0.75.
        file.absolutePath to (out.width.toFloat() / out.height)
    }.getOrNull()
}
