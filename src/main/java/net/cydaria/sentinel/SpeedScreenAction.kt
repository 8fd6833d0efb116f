/*
 * Bundles the speed screen's shared state, coroutine scope and context into one object that can be
 * passed anywhere a no-argument function is expected, and calling it launches runSpeedTest with
 * exactly those captured values.
 */
package net.cydaria.sentinel

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class SpeedScreenAction(
    private val scope: CoroutineScope,
    private val now: MutableState<Double?>,
    private val reach: MutableState<Boolean>,
    private val tick: MutableState<Int>,
    private val idle: ArrayList<Double>,
    private val monitor: WifiMonitor,
    private val busy: ArrayList<Double>,
    private val testing: BooleanArray,
    private val survey: Survey?,
    private val provider: MutableState<Provider>,
    private val mlabChoice: MutableState<String>,
    private val status: MutableState<String>,
    private val libreChoice: MutableState<Int>,
    private val context: Context,
    private val result: MutableState<JSONObject?>,
    private val problem: MutableState<String>,
    private val running: MutableState<Boolean>,
) : Function0<Any?> {
    /**
     * Each call passes the same instances, so any changes runSpeedTest makes to the lists, flags
     * array or states are seen by everyone else holding them.
     */
    override fun invoke(): Any? = scope.launch {
        runSpeedTest(idle, monitor, busy, testing, survey, provider, mlabChoice, status, libreChoice, result, problem, context, running)
    }
}
