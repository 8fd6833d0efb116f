/*
 * Sends a question about the survey and stores the reply text in cloudMsg.
 */
package net.cydaria.sentinel

import android.content.Context
import androidx.compose.runtime.MutableState

/** Submit the question. */
internal suspend fun resultsAsk(ctx: Context, survey: Survey, txt: MutableState<String>, cloudMsg: MutableState<String?>) {
    // Trimming removes only surrounding whitespace, so an empty question is still sent.
    val text = txt.value.trim()
    val msg = Cloud.ask(ctx, survey, text)
    // As with backup, a null result means success and gets the fixed confirmation text.
    cloudMsg.value = msg ?: "Sent. Northwind Networks will contact you."
}
