/*
 * Measures throughput with the selected provider, joins it with idle and under-load ping
 * statistics, and publishes one JSON snapshot. The idle and busy lists are filled by code
 * elsewhere, and testing[0] is the shared flag that decides which list gets each ping. Earlier
 * results from other providers stay in the "tests" array, while the selected provider's entry is
 * replaced. The status and running states are always reset at the end.
 */
package net.cydaria.sentinel

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Runs the configured speed test once and folds the result into [result]. */
suspend fun runSpeedTest(
    idle: ArrayList<Double>,
    monitor: WifiMonitor,
    busy: ArrayList<Double>,
    testing: BooleanArray,
    current: Survey?,
    selectedProvider: MutableState<Provider>,
    mlabChoice: MutableState<String>,
    status: MutableState<String>,
    libreChoice: MutableState<Int>,
    result: MutableState<JSONObject?>,
    speedProblem: MutableState<String>,
    context: Context,
    running: MutableState<Boolean>,
) {
    // Wait up to seven seconds for at least five idle pings.
    var wait = 0
    // The loop stops at five samples or after seven one-second delays. For example, if only two
    // pings have arrived after seven seconds, the run goes ahead with those two.
    while (idle.size < 5 && wait < 7) {
        delay(1_000)
        wait++
    }
    val collected = JSONObject().put("t", System.currentTimeMillis())
    val linkNow = monitor.live
    // The link rate is added only for a connected link with a positive rate, so a zero or
    // disconnected link leaves the key out.
    if (linkNow.connected && linkNow.linkMbps > 0) collected.put("linkMbps", linkNow.linkMbps)

    // Throughput is measured on the IO dispatcher while [testing] is raised;
    // pings gathered in that time land in [busy].
    busy.clear()
    testing[0] = true
    // The caller is suspended until runSelectedSpeedTest returns, so the busy window covers exactly the
    // measurement.
    val outcome = withContext(Dispatchers.IO) {
        runSelectedSpeedTest(selectedProvider, mlabChoice, status, libreChoice)
    }
    testing[0] = false

    // Ping first, then throughput.
    latencyStats(idle)?.let {
        collected.put("pingMs", Math.round(it[0]))
        collected.put("pingBestMs", Math.round(it[1]))
        collected.put("pingWorstMs", Math.round(it[2]))
        collected.put("jitterMs", Math.round(it[3]))
    }
    // At least three under-load samples are needed. Because the list is then non-empty, the median
    // is taken as non-null.
    if (busy.size >= 3) collected.put("pingBusyMs", Math.round(HttpSpeed.median(busy)!!))

    val updatedTests = JSONArray()
    // Example: the old tests came from providers A and B, and B is selected. A's entry is kept and
    // B's is dropped. B comes back only if the new outcome has a down or up value.
    result.value?.optJSONArray("tests")?.let { old ->
        for (i in 0 until old.length()) {
            val oldTest = old.getJSONObject(i)
            if (oldTest.optString("provider") != selectedProvider.value.label) updatedTests.put(oldTest)
        }
    }
    // An error is recorded even when some values were measured.
    if (outcome.error != null) speedProblem.value = outcome.error
    if (outcome.downMbps != null || outcome.upMbps != null) {
        val test = JSONObject().put("provider", selectedProvider.value.label)
        outcome.downMbps?.let { test.put("downMbps", r1(it)) }
        outcome.upMbps?.let { test.put("upMbps", r1(it)) }
        outcome.rttMs?.let { test.put("rttMs", r1(it)) }
        outcome.server?.let { test.put("server", it) }
        updatedTests.put(test)
        // For M-Lab, the values are also copied into flat top-level keys next to the per-provider
        // entry.
        if (selectedProvider.value == Provider.MLAB) {
            outcome.downMbps?.let { collected.put("mlabDownMbps", r1(it)) }
            outcome.upMbps?.let { collected.put("mlabUpMbps", r1(it)) }
            outcome.rttMs?.let { collected.put("mlabRttMs", r1(it)) }
            outcome.server?.let { collected.put("mlabServer", it) }
        }
    }
    if (updatedTests.length() > 0) collected.put("tests", updatedTests)

    // If nothing is measurable, the previous result stays in place and an existing problem message
    // is not overwritten.
    if (speedLines(collected).isEmpty()) {
        if (speedProblem.value.isBlank()) {
            speedProblem.value = "Nothing could be measured. Check the connection and try again."
        }
    } else {
        result.value = collected
        // The survey is saved only when a usable snapshot was produced.
        current?.let {
            it.speed = collected
            Store.save(context, it)
        }
    }
    status.value = ""
    running.value = false
}
