/*
 * Wraps Store.saveText for the survey's id, so a thrown exception becomes a failed Result.
 */
package net.cydaria.sentinel

import android.content.Context

/**
 * Saves the survey's text export; a failure is returned instead of thrown.
 */
internal fun saveSurveyText(ctx: Context, survey: Survey, txt: String): Result<Unit> = runCatching {
    Store.saveText(ctx, survey.id, txt)
}
