/*
 * Stands in for the app's cloud API (cloud.example/api, Cloud.kt and Outside.kt): a plain sign-in
 * with accounts and session tokens in memory (register, login, logout; a wrong password and an
 * unknown token are refused), PUT /surveys/{id} and POST /leads kept in surveys and leads for a
 * test to read, GET /services from services.json, POST /makers from the prefix table makers.csv,
 * POST /drive/lookup from positions.csv, GET /footprints from footprints.json (the building
 * footprints GeoStub.kt serves). Also registers the device key store stand-in (KeyStoreStub.kt).
 */
package stubs

import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.cos
import kotlin.math.hypot
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

object CloudStub {
    /** Accounts by email; session tokens to the email they belong to. */
    val accounts = ConcurrentHashMap<String, JSONObject>()
    val tokens = ConcurrentHashMap<String, String>()
    /** Surveys as uploaded, by id, and leads as sent; each with "owner", the account's email. */
    val surveys = ConcurrentHashMap<String, JSONObject>()
    val leads = CopyOnWriteArrayList<JSONObject>()

    private fun err(code: Int, msg: String) = Stubs.json(JSONObject().put("error", msg).toString(), code)

    private fun lines(name: String) =
        File(Stubs.data, name).readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split(",") }

    private fun signedIn(a: JSONObject): MockResponse {
        val t = UUID.randomUUID().toString()
        tokens[t] = a.getString("email")
        val user = JSONObject().put("first", a.optString("first")).put("last", a.optString("last")).put("email", a.getString("email"))
        return Stubs.json(JSONObject().put("token", t).put("user", user).toString())
    }

    private fun makers(macs: List<String>): JSONObject {
        val table = lines("makers.csv").associate { it[0].lowercase() to it[1] }
        return JSONObject().apply { macs.forEach { m -> table[m.lowercase().take(8)]?.let { put(m, it) } } }
    }

    fun install() {
        KeyStoreStub.install()
        Stubs.route("cloud.example") { req -> answer(req) }
    }

    private fun answer(req: RecordedRequest): MockResponse {
        val url = req.requestUrl!!
        val path = url.encodedPath.removePrefix("/api")
        val body = req.body.readUtf8().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        val owner = req.getHeader("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
        when ("${req.method} $path") {
            "POST /auth/register" -> {
                val email = body.optString("email").lowercase()
                if (!email.contains('@')) return err(400, "Enter a valid email address.")
                if (body.optString("password").length < 10) return err(400, "Use a password of 10 characters or more.")
                if (accounts.putIfAbsent(email, JSONObject(body.toString()).put("email", email)) != null)
                    return err(409, "An account with this email already exists.")
                return signedIn(accounts.getValue(email))
            }
            "POST /auth/login" -> {
                val a = accounts[body.optString("email").lowercase()]
                if (a == null || a.optString("password") != body.optString("password")) return err(401, "Wrong email or password.")
                return signedIn(a)
            }
            "POST /auth/logout" -> {
                req.getHeader("Authorization")?.removePrefix("Bearer ")?.let { tokens.remove(it) }
                return Stubs.json("{}")
            }
            "GET /services" -> return Stubs.json(File(Stubs.data, "services.json").readText())
            "POST /makers" -> {
                val macs = body.optJSONArray("macs") ?: JSONArray()
                return Stubs.json(JSONObject().put("makers", makers((0 until macs.length()).map(macs::getString))).toString())
            }
            "GET /footprints" -> {
                // Buildings with a corner within r metres of the point; ring points as [lat, lon].
                val lat = url.queryParameter("lat")!!.toDouble(); val lon = url.queryParameter("lon")!!.toDouble()
                val r = url.queryParameter("r")?.toDouble() ?: 100.0
                val kx = 111320 * cos(Math.toRadians(lat)); val ky = 111132.0
                val all = JSONObject(File(Stubs.data, "footprints.json").readText()).getJSONArray("features")
                val out = JSONArray()
                for (i in 0 until all.length()) {
                    val ring = all.getJSONObject(i).getJSONObject("geometry").getJSONArray("coordinates").getJSONArray(0)
                    val pts = (0 until ring.length()).map { ring.getJSONArray(it) }
                    if (pts.any { hypot((it.getDouble(0) - lon) * kx, (it.getDouble(1) - lat) * ky) <= r })
                        out.put(JSONObject().put("ring", JSONArray(pts.map { JSONArray().put(it.getDouble(1)).put(it.getDouble(0)) })))
                }
                return Stubs.json(JSONObject().put("buildings", out).toString())
            }
        }
        // Everything below needs a session the stand-in still accepts.
        if (owner == null) return err(401, "Please sign in.")
        return when {
            req.method == "PUT" && path.startsWith("/surveys/") -> {
                surveys[path.removePrefix("/surveys/")] = body.put("owner", owner)
                Stubs.json("{}")
            }
            req.method == "POST" && path == "/leads" -> {
                if (!surveys.containsKey(body.optString("surveyId"))) return err(400, "Unknown survey.")
                leads.add(body.put("owner", owner))
                Stubs.json("{}")
            }
            req.method == "POST" && path == "/drive/lookup" -> {
                val keys = body.optJSONArray("keys") ?: JSONArray()
                val want = (0 until keys.length()).map(keys::getString).toSet()
                val found = JSONObject()
                for (p in lines("positions.csv")) if (p[0] in want) found.put(p[0], JSONObject()
                    .put("lat", p[1].toDouble()).put("lon", p[2].toDouble()).put("range", p[3].toInt()).put("source", p[4]))
                Stubs.json(JSONObject().put("found", found)
                    .put("makers", makers(want.filter { it.startsWith("w:") }.map { it.removePrefix("w:") })).toString())
            }
            else -> MockResponse().setResponseCode(404)
        }
    }
}
