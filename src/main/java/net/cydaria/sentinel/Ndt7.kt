/*
 * M-Lab's NDT7 speed test. The locate API (v2) names the servers nearest to this connection, or
 * those of one site or one country; then a download and an upload over a WebSocket with the
 * "net.measurementlab.ndt.v7" subprotocol, about ten seconds each. The server's text messages are
 * JSON measurements; their TCPInfo.MinRTT (microseconds) gives the round-trip time.
 */
package net.cydaria.sentinel

import java.util.Random
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/** Areas for "Somewhere else": a country code (ISO 3166-1) and its name. */
val MLAB_AREAS: List<Pair<String, String>> = listOf(
    "US" to "United States", "CA" to "Canada", "GB" to "United Kingdom", "DE" to "Germany",
    "FR" to "France", "NL" to "Netherlands", "JP" to "Japan", "AU" to "Australia",
)

object Ndt7 {
    private const val LOCATE = "https://locate.measurementlab.net/v2/nearest/ndt/ndt7"
    private const val PROTOCOL = "net.measurementlab.ndt.v7"

    class Target(val site: String, val label: String, val download: String, val upload: String)

    class Result(
        val downMbps: Double? = null,
        val upMbps: Double? = null,
        val minRttMs: Double? = null,
        val server: String? = null,
        val error: String? = null,
    )

    /** The servers the locate API offers for this connection, nearest first. */
    fun nearby(): List<Target> = locate("")

    private fun locate(query: String): List<Target> {
        val json = HttpSpeed.http.newCall(Request.Builder().url(LOCATE + query).build()).execute().use { r ->
            if (!r.isSuccessful) throw Exception("HTTP ${r.code}")
            r.body!!.string()
        }
        val arr = JSONObject(json).optJSONArray("results") ?: return emptyList()
        return (0 until arr.length()).map { arr.getJSONObject(it) }.map { o ->
            // A machine is named like mlab1-lga05.mlab-oti.measurement-lab.org; its site is lga05.
            val site = o.optString("machine").substringBefore('.').substringAfter('-', "")
            val loc = o.optJSONObject("location")
            val label = listOfNotNull(loc?.optString("city"), loc?.optString("country"))
                .filter { it.isNotBlank() }.joinToString(", ").ifBlank { site }
            val urls = o.getJSONObject("urls")
            Target(site, label, urls.getString("wss:///ndt/v7/download"), urls.getString("wss:///ndt/v7/upload"))
        }
    }

    /**
     * [choice] "" takes the nearest server, "site:<site>" that site, else a country key from
     * [MLAB_AREAS]. A server that turns the test away is skipped for the next one offered.
     */
    fun run(choice: String, progress: (String) -> Unit): Result {
        progress("Finding an M-Lab server...")
        val query = when {
            choice.isBlank() -> ""
            choice.startsWith("site:") -> "?site=" + choice.substring(5)
            else -> "?country=$choice&strict=true"
        }
        val targets = try { locate(query) } catch (e: Exception) {
            return Result(error = "Could not reach M-Lab: ${e.message}")
        }
        var failed = "M-Lab has no server free there right now. Try again later."
        for (t in targets) {
            val name = "${t.label} (${t.site})"
            progress("Testing download ($name)...")
            val down = try { session(t.download, false) } catch (e: Exception) {
                failed = "The download test failed: ${e.message}"
                continue
            }
            progress("Testing upload ($name)...")
            val up = try { session(t.upload, true) } catch (e: Exception) {
                return Result(down.first, null, down.second, name, "The upload test failed: ${e.message}")
            }
            return Result(down.first, up.first, listOfNotNull(down.second, up.second).minOrNull(), name)
        }
        return Result(error = failed)
    }

    /**
     * One subtest; gives Mbps and the lowest MinRTT in ms the server reported. Download: the
     * server sends until it closes (at most 15 s are waited for); every byte received counts.
     * Upload: random binary messages for 10 s, growing from 8 KiB while under 1/16 of what was
     * sent, and the rate the server's last measurement gives (else what left this side).
     */
    private fun session(url: String, upload: Boolean): Pair<Double, Double?> {
        val opened = CountDownLatch(1)
        val closed = CountDownLatch(1)
        val received = AtomicLong()
        var failure: Throwable? = null
        var minRtt: Double? = null
        var serverMbps: Double? = null
        var t0 = System.nanoTime()
        val listener = object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                t0 = System.nanoTime()
                opened.countDown()
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                received.addAndGet(bytes.size.toLong())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                received.addAndGet(text.length.toLong())
                val m = JSONObject(text)
                m.optJSONObject("TCPInfo")?.optDouble("MinRTT")?.takeIf { it > 0 }
                    ?.let { us -> minRtt = minOf(minRtt ?: Double.MAX_VALUE, us / 1000) }
                m.optJSONObject("AppInfo")?.let { a ->
                    val us = a.optDouble("ElapsedTime")
                    if (us > 0) serverMbps = a.optDouble("NumBytes") * 8 / us
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                closed.countDown()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                failure = t
                opened.countDown()
                closed.countDown()
            }
        }
        val ws = HttpSpeed.http.newBuilder().readTimeout(15, TimeUnit.SECONDS).build()
            .newWebSocket(Request.Builder().url(url).header("Sec-WebSocket-Protocol", PROTOCOL).build(), listener)
        if (!opened.await(15, TimeUnit.SECONDS)) { ws.cancel(); throw Exception("no answer") }
        failure?.let { throw Exception(it.message ?: it.toString()) }
        var sent = 0L
        if (upload) {
            val random = ByteArray(1 shl 20).also { Random().nextBytes(it) }
            var size = 1 shl 13
            var message = random.toByteString(0, size)
            while (System.nanoTime() - t0 < 10_000_000_000L && closed.count > 0) {
                if (ws.queueSize() > 4L * size) { Thread.sleep(1); continue }
                if (!ws.send(message)) break
                sent += size
                if (size < random.size && size * 16L < sent) { size *= 2; message = random.toByteString(0, size) }
            }
            sent -= ws.queueSize()
            ws.close(1000, null)
            closed.await(3, TimeUnit.SECONDS)
        } else if (!closed.await(15, TimeUnit.SECONDS)) ws.close(1000, null)
        val secs = (System.nanoTime() - t0) / 1e9
        failure?.let { if (!upload || sent <= 0) throw Exception(it.message ?: it.toString()) }
        val mbps = if (upload) serverMbps ?: (sent * 8 / secs / 1e6) else received.get() * 8 / secs / 1e6
        if (mbps <= 0) throw Exception("no data moved")
        return mbps to minRtt
    }
}
