/*
 * Compose dispose hook that writes the survey to Store when the effect ends.
 */
package net.cydaria.sentinel

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

/**
 * Saves the survey when it leaves composition unless [discarded] is set;
 * save errors are ignored.
 */
internal class SaveOnDispose(
    private val discarded: BooleanArray,
    private val ctx: Context,
    private val survey: Survey,
) : DisposableEffectResult {
                        override fun dispose() {
                            // discarded[0] is read only at dispose time, so the caller can still
                            // set it up to that moment.
                            if (!discarded[0]) runCatching { Store.save(ctx, survey) }
                        }
                    }
