/*
 * Backs up the survey and puts the outcome text into cloudMsg for display.
 */
package net.cydaria.sentinel

import android.content.Context
import androidx.compose.runtime.MutableState

/** Upload and report. */
internal suspend fun resultsBackup(ctx: Context, survey: Survey, cloudMsg: MutableState<String?>) {
    val msg = Cloud.backup(ctx, survey)
    // A null from Cloud.backup counts as success; any other string is shown unchanged.
    cloudMsg.value = msg ?: "Backed up. You can open it at portal.northwind.example."
}
