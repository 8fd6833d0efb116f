/*
 * Runs an internet speed check against public LibreSpeed servers. servers() fetches and parses the
 * JSON server list and caches it. nearest() picks a server by ping latency, and run() chains the
 * two with HttpSpeed's download and upload. Each failure in run() becomes a SpeedOutcome that
 * carries whatever was already measured. The cached list and its timestamp are object-level fields
 * reused across calls.
 */
package net.cydaria.sentinel

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Request
import org.json.JSONArray

/**
 * An internet speed check against public LibreSpeed servers, measured with
 * [HttpSpeed] and reported as a [SpeedOutcome].
 */
object LibreSpeed {

    class Server(val id: Int, val name: String, val dl: String, val ul: String, val ping: String)

    private val serverList = "https://librespeed.org/backend-servers/servers.php"
    private var cache: List<Server> = emptyList()
    private var cacheAt = 0L

    private fun join(base: String, path: String) =
        "${base.trimEnd(*charArrayOf())}/${path.trimStart(*charArrayOf())}"

    fun servers(): List<Server> {
        // The list is reused for 3,600,000 ms (one hour). An empty cache never counts as fresh, so
        // a list that parsed to no servers is fetched again on the next call.
        if (cache.isNotEmpty() && System.currentTimeMillis() - cacheAt < 3_600_000) return cache
        val json = HttpSpeed.http.newCall(Request.Builder().url(serverList).build())
            .execute().use { r ->
                if (!r.isSuccessful) throw Exception("HTTP ${r.code}")
                r.body!!.string()
            }
        val arr = JSONArray(json)
        val servers = (0 until arr.length()).map { arr.getJSONObject(it) }.mapNotNull { o ->
            val base = o.optString("server").let {
                if (it.startsWith("//")) "https:$it" else it
            }.takeIf { it.startsWith("https://") } ?: return@mapNotNull null
            Server(o.optInt("id"), o.optString("name"),
                join(base, o.optString("dlURL")),
                join(base, o.optString("ulURL")),
                join(base, o.optString("pingURL")))
        }
        // The cache and cacheAt change only after the fetch and parse succeed. A thrown HTTP or
        // JSON error leaves the old list and timestamp in place.
        cache = servers.sortedBy { it.name }
        cacheAt = System.currentTimeMillis()
        return cache
    }

    /** Two rounds: one ping to every server, then four more to the closest
     *  three of them. */
    fun nearest(list: List<Server>): Pair<Server, Double>? {
        val pool = Executors.newFixedThreadPool(24)
        // Passing n=1 to pings gives the discarded warm-up plus one timed trip, with a 1500 ms
        // call timeout. Futures that fail or do not finish within 6 s are dropped.
        val first = list.map { s -> pool.submit<Pair<Server, Double>?> {
            HttpSpeed.pings(s.ping, 1, 1500).firstOrNull()?.let { s to it }
        } }.mapNotNull { runCatching { it.get(6, TimeUnit.SECONDS) }.getOrNull() }
        pool.shutdownNow()
        // The three fastest servers are pinged four more times and each keeps its minimum. Servers
        // with no reply drop out. For example, rechecks of 22, 18 and none pick the second server
        // at 18 ms.
        return first.sortedBy { it.second }.take(3).map { (s, _) ->
            s to (HttpSpeed.pings(s.ping, 4, 2000).minOrNull() ?: return@map null)
        }.filterNotNull().minByOrNull { it.second }
    }

    /**
     * [choice] 0 selects the nearest server; any other value is a server id
     * from [servers]. Download then upload; a failed upload keeps what the
     * download measured.
     */
    fun run(choice: Int, progress: (String) -> Unit): SpeedOutcome {
        progress("Getting the LibreSpeed server list...")
        val list = try { servers() } catch (e: Exception) {
            return SpeedOutcome(error = "Could not get the LibreSpeed server list: ${e.message}")
        }
        val (server, ping) = if (choice != 0) {
            val s = list.find { it.id == choice }
                ?: return SpeedOutcome(error = "That LibreSpeed server is no longer listed. Choose another.",
                    server = null)
            s to (HttpSpeed.pings(s.ping, 4, 2500).minOrNull()
                ?: return SpeedOutcome(error = "That LibreSpeed server did not answer. Choose another.",
                    server = s.name))
        } else {
            progress("Finding the nearest of ${list.size} LibreSpeed servers...")
            nearest(list) ?: return SpeedOutcome(error = "No LibreSpeed server answered.")
        }

        progress("Testing download (${server.name})...")
        val dl = try {
            // A random number is appended as a query value, using "&" when the URL already has
            // "?", so each request URL differs. The pass number argument is ignored.
            HttpSpeed.download({ "${server.dl}${if ("?" in server.dl) "&" else "?"}${Math.random()}" })
        } catch (e: Exception) {
            return SpeedOutcome(server = server.name, rttMs = ping,
                error = "The download test failed: ${e.message}")
        }

        progress("Testing upload (${server.name})...")
        val ul = try {
            HttpSpeed.upload("${server.ul}${if ("?" in server.ul) "&" else "?"}${Math.random()}")
        } catch (e: Exception) {
            // If the upload fails, the outcome still reports the download rate.
            return SpeedOutcome(downMbps = dl, server = server.name, rttMs = ping,
                error = "The upload test failed: ${e.message}")
        }
        return SpeedOutcome(downMbps = dl, upMbps = ul, server = server.name, rttMs = ping)
    }
}
