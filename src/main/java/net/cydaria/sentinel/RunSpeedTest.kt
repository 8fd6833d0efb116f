/*
 * Runs one of three speed test clients based on provider and writes each progress string into
 * status as it arrives.
 */
package net.cydaria.sentinel

import androidx.compose.runtime.MutableState

/** run the speed test of the selected provider, reporting progress into status */
suspend fun runSelectedSpeedTest(provider: MutableState<Provider>, mlabChoice: MutableState<String>, status: MutableState<String>, libreChoice: MutableState<Int>): SpeedOutcome {
    return when (provider.value) {
        Provider.MLAB -> {
            val r = Ndt7.run(mlabChoice.value) { s -> status.value = s }
            // The Ndt7 result is copied field by field so every branch returns a SpeedOutcome.
            SpeedOutcome(r.downMbps, r.upMbps, r.minRttMs, r.server, r.error)
        }
        Provider.CLOUDFLARE -> {
            CloudflareSpeed.run { s -> status.value = s }
        }
        else -> {
            LibreSpeed.run(libreChoice.value) { s -> status.value = s }
        }
    }
}
