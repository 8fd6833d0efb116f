/*
 * Stands in for M-Lab: the locate API (locate.measurementlab.net/v2/nearest/ndt/ndt7) answering
 * from mlab-sites.csv, nearest first, narrowed by site= or country= (strict), each URL with an
 * access token of its own; and the NDT7 servers it names (ndt-<machine>), which take a WebSocket
 * with the net.measurementlab.ndt.v7 subprotocol and a token locate issued, then run the download
 * (random binary messages for 10 s, about 100 Mbps) or the upload (counting what arrives), sending
 * measurement messages every 250 ms. MinRTT is the light-in-fibre round trip over the site's
 * distance (200 km per ms each way).
 */
package stubs

import java.io.File
import java.util.Collections
import java.util.Random
import java.util.UUID
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject

object MlabStub {
    private const val PROTOCOL = "net.measurementlab.ndt.v7"
    private class Site(val machine: String, val city: String, val country: String, val km: Double) {
        val site = machine.substringBefore('.').substringAfter('-')
    }

    private val sites = File(Stubs.data, "mlab-sites.csv").readLines().filter { it.isNotBlank() && !it.startsWith("#") }
        .map { val p = it.split(","); Site(p[0], p[1], p[2], p[3].toDouble()) }.sortedBy { it.km }
    private val tokens = Collections.synchronizedSet(HashSet<String>())

    fun install() {
        Stubs.route("locate.measurementlab.net") { req ->
            val url = req.requestUrl!!
            if (url.encodedPath != "/v2/nearest/ndt/ndt7") return@route MockResponse().setResponseCode(404)
            val site = url.queryParameter("site")
            val country = url.queryParameter("country")
            val strict = url.queryParameter("strict") == "true"
            val found = sites.filter { site == null || it.site == site }
                .sortedBy { if (country != null && it.country != country) 1 else 0 }
                .filter { !strict || country == null || it.country == country }.take(4)
            val results = JSONArray()
            for (s in found) {
                val urls = JSONObject()
                for (test in listOf("download", "upload")) {
                    val token = UUID.randomUUID().toString().also { tokens += it }
                    urls.put("wss:///ndt/v7/$test", "wss://ndt-${s.machine}/ndt/v7/$test?access_token=$token")
                }
                results.put(JSONObject().put("machine", s.machine)
                    .put("location", JSONObject().put("city", s.city).put("country", s.country)).put("urls", urls))
            }
            Stubs.json(JSONObject().put("results", results).toString())
        }
        for (s in sites) Stubs.route("ndt-${s.machine}") { req ->
            val url = req.requestUrl!!
            val test = url.encodedPath.removePrefix("/ndt/v7/")
            when {
                test != "download" && test != "upload" -> MockResponse().setResponseCode(404)
                !tokens.remove(url.queryParameter("access_token")) -> MockResponse().setResponseCode(401)
                req.getHeader("Sec-WebSocket-Protocol")?.split(",")?.any { it.trim() == PROTOCOL } != true ->
                    MockResponse().setResponseCode(400)
                else -> MockResponse().setHeader("Sec-WebSocket-Protocol", PROTOCOL)
                    .withWebSocketUpgrade(Session(test == "download", s.km / 100))
            }
        }
    }

    /** One subtest on the server side; [rttMs] goes out as TCPInfo.MinRTT. */
    private class Session(val download: Boolean, val rttMs: Double) : WebSocketListener() {
        @Volatile var bytes = 0L
        @Volatile var open = true
        val t0 = System.nanoTime()

        fun measurement(ws: WebSocket) {
            val us = (System.nanoTime() - t0) / 1000
            ws.send(JSONObject().put("Origin", "server").put("Test", if (download) "download" else "upload")
                .put("AppInfo", JSONObject().put("ElapsedTime", us).put("NumBytes", bytes))
                .put("TCPInfo", JSONObject().put("ElapsedTime", us).put("MinRTT", (rttMs * 1000).toLong())
                    .put(if (download) "BytesAcked" else "BytesReceived", bytes)).toString())
        }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            Thread {
                val chunk = ByteArray(1 shl 16).also { Random().nextBytes(it) }.toByteString()
                var next = 0L
                while (open && System.nanoTime() - t0 < (if (download) 10 else 15) * 1_000_000_000L) {
                    val ms = (System.nanoTime() - t0) / 1_000_000
                    if (ms >= next) { measurement(webSocket); next += 250 }
                    // Download: one 64 KiB message each 5 ms while the send queue is short.
                    if (download && webSocket.queueSize() < 1 shl 18 && webSocket.send(chunk)) bytes += chunk.size
                    Thread.sleep(5)
                }
                if (download) webSocket.close(1000, null)
            }.start()
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) { this.bytes += bytes.size }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            open = false
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { open = false }
    }
}
