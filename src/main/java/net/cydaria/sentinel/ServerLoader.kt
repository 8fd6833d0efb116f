/*
 * Fetches the server choices for the selected provider and writes them into one of two states.
 * M-Lab targets become "site:" keys paired with labels.
 */
package net.cydaria.sentinel

import androidx.compose.runtime.MutableState

/** NDT7 "near you" list or LibreSpeed list, depending on the selected provider. */
suspend fun loadServers(
    selectedProvider: MutableState<Provider>,
    mlabNearby: MutableState<List<Pair<String, String>>?>,
    libreServers: MutableState<List<LibreSpeed.Server>?>,
    serversFailed: MutableState<String>,
) {
    try {
        if (selectedProvider.value == Provider.MLAB) {
            // Targets without a site are skipped; one entry per site.
            mlabNearby.value = Ndt7.nearby()
                .filter { it.site.isNotBlank() }
                .map { "site:${it.site}" to it.label }
                .distinctBy { it.first }
        } else {
            libreServers.value = LibreSpeed.servers()
        }
    } catch (e: Exception) {
        // On any failure the lists keep their previous values, and the message embeds the
        // exception text.
        serversFailed.value = "The server list could not be fetched (${e.message}). Automatic still works."
    }
}
