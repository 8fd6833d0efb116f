/*
 * Draws the signed-in section of Settings inside a column: a heading, the identity text from
 * Cloud.who and a clickable sign-out line. Sign-out is launched as a coroutine on the supplied
 * scope with the supplied context, so the click handler returns at once instead of waiting for it.
 */
package net.cydaria.sentinel

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Signed-in card on the Settings screen: who's signed in + sign-out.
class SettingsSignInCard(private val scope: CoroutineScope, private val context: Context) {
    @Composable
    fun ColumnScope.invoke() {
        T("Signed in", 16, weight = FontWeight.SemiBold)
        T(Cloud.who, 13, C.muted)
        T(
            "Sign out",
            14,
            C.accent,
            FontWeight.SemiBold,
            Modifier
                .clickable { scope.launch { Cloud.signOut(context) } }
                .padding(top = 10.dp, bottom = 4.dp)
        )
    }
}
