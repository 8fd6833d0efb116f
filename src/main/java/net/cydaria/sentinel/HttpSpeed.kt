package net.cydaria.sentinel

import java.util.Collections
import java.util.Random
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import okhttp3.Call
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * HTTP throughput measurement against a server's own download/upload/ping
 * endpoints, using one shared OkHttp client.
 */
object HttpSpeed {

    val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .writeTimeout(12, TimeUnit.SECONDS)
            .build()
    }

    private fun req(url: String) = Request.Builder().url(url)
        .header("User-Agent", "").header("Cache-Control", "no-store")

    /** Round trips in milliseconds; the first warms the connection and is dropped. */
    fun pings(url: String, n: Int = 6, timeoutMs: Long = 3000): List<Double> {
        val client = http.newBuilder()
            .callTimeout(timeoutMs, TimeUnit.MILLISECONDS).build()
        val out = mutableListOf<Double>()
        for (i in 0..n) {
            try {
                val t0 = System.nanoTime()
                client.newCall(req(url).build()).execute().use { it.body?.bytes() }
                if (i > 0) out += (System.nanoTime() - t0) / 1e6
            } catch (e: Exception) {
                if (i == 0) break
            }
        }
        return out
    }

    fun median(v: List<Double>): Double? {
        val s = v.sorted()
        return if (s.isEmpty()) null else s[s.size / 2]
    }

    private const val SECONDS = 8.0
    private const val WARMUP = 1.5

    /** Seconds elapsed since [t0]. */
    private fun measureSecs(t0: Long) = (System.nanoTime() - t0) / 1e9

    /**
     * Shared timed loop. Runs [work] on [streams] threads for [SECONDS]; the
     * byte counter is snapped once [WARMUP] ends and the rate is taken from
     * that point, falling back to the whole run when that span is too short.
     */
    private fun measure(
        streams: Int,
        work: (AtomicLong, () -> Boolean, MutableList<Call>) -> Unit
    ): Double {
        val transferred = AtomicLong(0)
        val calls = Collections.synchronizedList(mutableListOf<Call>())
        val t0 = System.nanoTime()
        val pool = Executors.newFixedThreadPool(streams)
        repeat(streams) {
            pool.execute {
                try {
                    work(transferred, { measureSecs(t0) < SECONDS }, calls)
                } catch (e: Exception) {
                    // a stream failing mid-test just contributes what moved
                }
            }
        }
        var baseBytes = -1L
        var baseSecs = 0.0
        while (measureSecs(t0) < SECONDS) {
            Thread.sleep(50)
            if (baseBytes < 0 && measureSecs(t0) >= WARMUP) {
                baseBytes = transferred.get()
                baseSecs = measureSecs(t0)
            }
        }
        val bytes = transferred.get()
        val secs = measureSecs(t0)                     // real wall time
        synchronized(calls) { calls.forEach { it.cancel() } }
        pool.shutdownNow()
        if (bytes <= 0) throw Exception("no data moved")
        val span = secs - baseSecs
        val bps = if (baseBytes >= 0 && span > 1.0 && bytes > baseBytes)
            (bytes - baseBytes) * 8 / span else bytes * 8 / secs
        return bps / 1e6
    }

    /** [url] is called with the stream's pass number for each new request. */
    fun download(url: (Int) -> String, streams: Int = 4): Double =
        measure(streams) { transferred, live, calls ->
            var i = 0
            while (live()) {
                val call = http.newCall(req(url(i++)).build())
                calls += call
                call.execute().use { resp ->
                    // An HTTP error ends this stream; bytes already counted stand.
                    if (!resp.isSuccessful) throw Exception("HTTP ${resp.code}")
                    val stream = resp.body!!.byteStream()
                    val buf = ByteArray(64 * 1024)
                    while (live()) {
                        val n = stream.read(buf)
                        if (n < 0) break
                        transferred.addAndGet(n.toLong())
                    }
                }
            }
        }

    /** Posts [each] random bytes per request, repeatedly, on every stream. */
    fun upload(url: String, streams: Int = 3, each: Long = 20_000_000): Double {
        val chunk = ByteArray(64 * 1024).also { Random().nextBytes(it) }
        return measure(streams) { transferred, live, calls ->
            while (live()) {
                val body = object : RequestBody() {
                    override fun contentType(): MediaType? = "application/octet-stream".toMediaType()
                    override fun contentLength() = each
                    override fun writeTo(sink: BufferedSink) {
                        var left = each
                        while (left > 0) {
                            val n = minOf(left, chunk.size.toLong()).toInt()
                            sink.write(chunk, 0, n)
                            sink.flush()                   // count bytes the socket accepted
                            left -= n
                            if (live()) transferred.addAndGet(n.toLong())
                        }
                    }
                }
                val call = http.newCall(req(url).post(body).build())
                calls += call
                call.execute().use { resp -> if (resp.code >= 400) throw Exception("HTTP ${resp.code}") }
            }
        }
    }
}
