/*
 * Stands in for the self-update server (BuildConfig.SERVER, server.example, Updater.kt): GET
 * /latest.json answers the newest build's description from update.json, with the download url of
 * the build file it names; GET /builds/<name> serves that file from stubs/. A test may set code to
 * announce another versionCode, and down to have every request cut off unanswered, as from a
 * server that cannot be reached (both to be put back afterwards).
 */
package stubs

import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.json.JSONObject

object UpdateStub {
    @Volatile var down = false
    @Volatile var code: Int? = null

    fun install() {
        Stubs.route("server.example") { req ->
            val url = req.requestUrl!!
            val name = url.encodedPath.removePrefix("/builds/")
            when {
                down -> MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                url.encodedPath == "/latest.json" -> {
                    val u = JSONObject(File(Stubs.data, "update.json").readText())
                    code?.let { u.put("versionCode", it) }
                    Stubs.json(u.put("url", "https://${req.getHeader("Host")}/builds/${u.remove("file")}").toString())
                }
                name != url.encodedPath && File(Stubs.data, name).isFile && "/" !in name ->
                    MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
                        .setBody(Buffer().write(File(Stubs.data, name).readBytes()))
                else -> MockResponse().setResponseCode(404)
            }
        }
    }
}
