/*
 * Runs a speed test against speed.cloudflare.com through HttpSpeed's shared client. run() first
 * resolves the serving location, then measures latency, download and upload in that order,
 * announcing each stage through the progress callback. A failure at any stage stops the sequence.
 * It then returns a SpeedOutcome holding the results gathered so far and a message.
 */
package net.cydaria.sentinel

import okhttp3.Request

/**
 * Speed test against Cloudflare's public endpoints (speed.cloudflare.com).
 */
object CloudflareSpeed {
    private const val BASE = "https://speed.cloudflare.com"

    /** The Cloudflare location serving this connection (colo and loc from the trace), or null. */
    fun where(): String? = try {
        HttpSpeed.http.newCall(
            Request.Builder().url("$BASE/cdn-cgi/trace").build()
        ).execute().use { resp ->
            val kv = resp.body!!.string().lines()
                .mapNotNull {
                    // Splits only at the first '=', so values that contain '=' survive. Lines
                    // without one are dropped.
                    val p = it.split("=", limit = 2)
                    if (p.size == 2) p[0] to p[1] else null
                }.toMap()
            // Yields e.g. "AMS, NL", or only one part if the other is missing. A blank result
            // becomes null.
            listOfNotNull(kv["colo"], kv["loc"]).joinToString(", ").ifBlank { null }
        }
    } catch (e: Exception) {
        null
    }

    /** Round-trip time in ms: the lowest min_rtt the server reports in server-timing,
     *  else the median wall time minus the server's own durations (first request skipped). */
    fun rtt(): Double? {
        val hdr = mutableListOf<Double>()
        val wallSamples = mutableListOf<Double>()
        // Five zero-byte requests. Any request that throws is simply skipped.
        repeat(5) {
            try {
                val t0 = System.nanoTime()
                HttpSpeed.http.newCall(Request.Builder().url("$BASE/__down?bytes=0").build())
                    .execute().use { resp ->
                        resp.body?.bytes()
                        // Wall time in ms, taken after the body is read so it covers the whole
                        // exchange.
                        val wall = (System.nanoTime() - t0) / 1e6
                        val st = resp.headers("server-timing").joinToString(",")
                        // Only the first min_rtt is used, divided by 1000. Zero or unparsable
                        // values are ignored.
                        Regex("min_rtt=(\\d+)").find(st)?.groupValues?.get(1)
                            ?.toDoubleOrNull()?.takeIf { it > 0 }?.let { hdr += it / 1000.0 }
                        // Adds up every cfSpeed…;dur= entry, so the server's own processing time
                        // can be taken off the wall time.
                        val serverMs = Regex("cfSpeed\\w+;dur=([0-9.]+)").findAll(st)
                            .sumOf { it.groupValues[1].toDoubleOrNull() ?: 0.0 }
                        // The 0.1 ms floor keeps a sample positive when the server durations
                        // exceed the wall time.
                        if (it > 0) wallSamples += (wall - serverMs).coerceAtLeast(0.1)
                    }
            } catch (_: Exception) {}
        }
        // Header values win whenever any request supplied one. Otherwise the result is the median
        // of up to four wall-time samples.
        return hdr.minOrNull() ?: HttpSpeed.median(wallSamples)
    }

    fun run(progress: (String) -> Unit): SpeedOutcome {
        progress("Reaching Cloudflare...")
        // Without a location nothing else is measured.
        val where = where() ?: return SpeedOutcome(
            null, null, null, null, "Could not reach Cloudflare's speed test."
        )
        val server = "Cloudflare $where"
        val rtt = rtt()

        progress("Testing download ($server)...")
        val down = try {
            HttpSpeed.download({ "$BASE/__down?bytes=50000000" })
        } catch (e: Exception) {
            return SpeedOutcome(null, null, rtt, server, "The download test failed: ${e.message}")
        }

        progress("Testing upload ($server)...")
        val up = try {
            HttpSpeed.upload("$BASE/__up")
        } catch (e: Exception) {
            return SpeedOutcome(down, null, rtt, server, "The upload test failed: ${e.message}")
        }
        return SpeedOutcome(down, up, rtt, server, null)
    }
}
