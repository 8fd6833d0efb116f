/*
 * Stands in for the speed-check hosts: the health endpoint pingProbe times
 * (speedcheck.example/healthz); Cloudflare's speed test (speed.cloudflare.com): /cdn-cgi/trace from
 * the request and cloudflare-colo.txt, /__down with the bytes asked for, /__up taking the bytes
 * posted; LibreSpeed's server list (librespeed.org/backend-servers/servers.php) from
 * librespeed-servers.json, and the servers it names: garbage.php (ckSize MiB, default 4) and
 * empty.php (ping and upload). Downloads are paced like a link of about 100 Mbps per stream.
 */
package stubs

import java.io.File
import java.util.Random
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray

object SpeedStub {
    private val random = ByteArray(1 shl 20).also { Random().nextBytes(it) }

    /** [n] random bytes, sent at about 12 MB/s. */
    private fun bytes(n: Long): MockResponse {
        val b = Buffer()
        var left = n
        while (left > 0) { val k = minOf(left, random.size.toLong()).toInt(); b.write(random, 0, k); left -= k }
        return MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(b)
            .throttleBody(1L shl 16, 5, TimeUnit.MILLISECONDS)
    }

    private val notFound get() = MockResponse().setResponseCode(404)

    fun install() {
        Stubs.route("speedcheck.example") { req ->
            if (req.requestUrl?.encodedPath == "/healthz") MockResponse().setBody("ok\n") else notFound
        }
        Stubs.route("speed.cloudflare.com") { req ->
            val url = req.requestUrl!!
            when (url.encodedPath) {
                "/cdn-cgi/trace" -> MockResponse().setBody("h=${url.host}\nts=${System.currentTimeMillis() / 1000.0}\n" +
                    "visit_scheme=${url.scheme}\nuag=${req.getHeader("User-Agent").orEmpty()}\n" +
                    File(Stubs.data, "cloudflare-colo.txt").readText())
                "/__down" -> bytes(url.queryParameter("bytes")?.toLongOrNull() ?: 0)
                "/__up" -> if (req.method == "POST") MockResponse() else notFound
                else -> notFound
            }
        }
        val servers = JSONArray(File(Stubs.data, "librespeed-servers.json").readText())
        Stubs.route("librespeed.org") { req ->
            if (req.requestUrl?.encodedPath == "/backend-servers/servers.php") Stubs.json(servers.toString()) else notFound
        }
        val hosts = (0 until servers.length()).map { servers.getJSONObject(it).getString("server").trim('/') }
        Stubs.route(*hosts.toTypedArray()) { req ->
            val url = req.requestUrl!!
            when (url.encodedPath.substringAfterLast('/')) {
                "garbage.php" -> bytes((url.queryParameter("ckSize")?.toLongOrNull() ?: 4) shl 20)
                "empty.php" -> MockResponse()
                else -> notFound
            }
        }
    }
}
