/*
 * Signs an account in and out against the server, keeps the session token and display name across
 * launches, and uploads surveys and lead requests. Every request goes through call, which adds the
 * bearer token held in token and never throws: failures come back as status 0 with a message.
 * Replies then pass through err or authed, which turn them into null on success or a message for
 * the user; authed also ends the session on a 401. keep is the only writer of token and who and
 * mirrors both into the "cloud" preferences, so init must run before any request to restore the
 * session.
 */
package net.cydaria.sentinel

import android.content.Context
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Account sign-in, cloud backup of surveys and lead requests against the app's server.
 */
object Cloud {

    // Base URL of the server API.
    private const val API = "https://cloud.example/api"

    // The session token lives in memory and is persisted only in sealed form through the vault.
    var token: String? by mutableStateOf(null); private set
    // Who we think we are signed in as, for display.
    var who: String by mutableStateOf(""); private set

    /**
     * Restores the session from preferences; the token is stored only in its vault-sealed form
     * under "token_enc".
     */
    fun init(ctx: Context) {
        val p = ctx.getSharedPreferences("cloud", Context.MODE_PRIVATE)
        who = p.getString("who", "") ?: ""
        token = p.getString("token_enc", null)?.let { Vault.open(it) }
        // One-time migration: pull any token left in plaintext out of the prefs
        // file and store it sealed by the vault instead.
        p.getString("token", null)?.let { legacy ->
            if (token == null) token = legacy
            // keep deletes the plaintext "token" key, so this block runs only on the first launch
            // after one was found; a sealed token that is already present wins over the legacy
            // value.
            keep(ctx, token, who)
        }
    }

    private fun keep(ctx: Context, t: String?, w: String) {
        token = t; who = w
        ctx.getSharedPreferences("cloud", Context.MODE_PRIVATE).edit()
            .remove("token")                                  // never persist the token in plaintext again
            .apply {
                // A null token removes the sealed entry, so after sign-out no token is left on
                // disk.
                val sealed = t?.let { Vault.seal(it) }
                if (sealed == null) remove("token_enc") else putString("token_enc", sealed)
            }
            .putString("who", w).apply()
    }

    /** Sends JSON to the server; returns the status code (0 if unreachable) and the parsed reply. */
    internal suspend fun call(method: String, path: String, body: JSONObject?): Pair<Int, JSONObject> =
        withContext(Dispatchers.IO) {
            try {
                val c = URL("$API$path").openConnection() as HttpURLConnection
                try {
                    c.apply {
                        requestMethod = method
                        // Times are in milliseconds: 10 seconds to connect, and up to a minute to
                        // read, which leaves room for large survey uploads.
                        connectTimeout = 10_000; readTimeout = 60_000
                        token?.let { setRequestProperty("Authorization", "Bearer $it") }
                        if (body != null) {
                            doOutput = true
                            setRequestProperty("Content-Type", "application/json")
                            outputStream.use { it.write(body.toString().toByteArray()) }
                        }
                    }
                    val code = c.responseCode
                    // For 4xx and 5xx replies the body is on errorStream, which may be null;
                    // orEmpty then gives empty text.
                    val stream = if (code in 200..299) c.inputStream else c.errorStream
                    val text = stream?.bufferedReader()?.readText().orEmpty()
                    // A body that is not JSON, empty text included, becomes an empty object, so
                    // callers always get an object and fall back to the generic message.
                    code to (runCatching { JSONObject(text) }.getOrElse { JSONObject() })
                } finally {
                    c.disconnect()
                }
            } catch (e: Exception) {
                // Never surface a stack trace to a user; say what to do next.
                0 to JSONObject().put("error", "Could not reach the server. Check your internet connection and try again.")
            }
        }

    /**
     * Example: (404, {}) has no "error" text, so it yields "Something went wrong. Try again."; (0,
     * …) yields call's connection message.
     */
    private fun err(r: Pair<Int, JSONObject>): String? = if (r.first in 200..299) null
        else r.second.optString("error").ifBlank { "Something went wrong. Try again." }

    // ── Accounts ──────────────────────────────────────────────────────────────
    suspend fun register(ctx: Context, first: String, last: String, email: String, phone: String, password: String): String? {
        val r = call("POST", "/auth/register", JSONObject()
            .put("first", first).put("last", last).put("email", email)
            .put("phone", phone).put("password", password))
        return signedIn(ctx, r)
    }

    suspend fun login(ctx: Context, email: String, password: String): String? {
        val r = call("POST", "/auth/login", JSONObject().put("email", email).put("password", password))
        return signedIn(ctx, r)
    }

    private fun signedIn(ctx: Context, r: Pair<Int, JSONObject>): String? {
        err(r)?.let { return it }
        val u = r.second.getJSONObject("user")
        // The display name takes the form "first last (email)", built from the reply's user
        // object.
        keep(ctx, r.second.getString("token"), "${u.optString("first")} ${u.optString("last")} (${u.optString("email")})")
        return null
    }

    suspend fun signOut(ctx: Context) {
        // The server's reply is ignored, so the local session is cleared even when offline.
        call("POST", "/auth/logout", null)
        keep(ctx, null, "")
    }

    // ── Cloud backup ──────────────────────────────────────────────────────────
    // Copies the survey to the server. Returns null on success or a plain-English reason on failure.
    private suspend fun authed(ctx: Context, r: Pair<Int, JSONObject>): String? {
        // A 401 means the token is no longer accepted, so it is dropped before the message is
        // returned.
        if (r.first == 401) { keep(ctx, null, ""); return "Please sign in again." }
        return err(r)
    }

    suspend fun backup(ctx: Context, s: Survey): String? {
        val body = JSONObject().put("survey", s.toJson())
        // Attach the plan image too, when it is small enough.
        s.plan?.let { p ->
            val f = File(p)
            // Only existing plan files under 6,000,000 bytes are read, and the read runs on the IO
            // dispatcher; a larger file uploads the survey without it.
            if (f.exists() && f.length() < 6_000_000) withContext(Dispatchers.IO) {
                body.put("plan", Base64.encodeToString(f.readBytes(), Base64.NO_WRAP))
            }
        }
        return authed(ctx, call("PUT", "/surveys/${s.id}", body))
    }

    suspend fun ask(ctx: Context, s: Survey, message: String): String? {
        // The survey is uploaded first so the lead's surveyId refers to stored data; if the upload
        // fails, no lead is sent and its reason is returned.
        backup(ctx, s)?.let { return it }
        return authed(ctx, call("POST", "/leads", JSONObject().put("message", message).put("surveyId", s.id)))
    }

}
