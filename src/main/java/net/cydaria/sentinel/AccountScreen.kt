/*
 * Shows an optional account form that switches between creating an account and signing in, keeping
 * every input in remembered Compose state. The create flag decides which fields appear, the
 * password label and the button text. Tapping the button trims the text fields, calls the matching
 * Cloud function from a coroutine, and then either calls done or shows the returned text. A busy
 * flag disables the button while that call runs.
 */
package net.cydaria.sentinel

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Optional account screen: create an account or sign in. Scanning and mapping
 * work without an account.
 */
@Composable
fun AccountScreen(back: () -> Unit, done: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // create starts true, so the screen opens in account-creation mode.
    var create by remember { mutableStateOf(true) }
    var first by remember { mutableStateOf("") }
    var last by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    // msg holds the error text to show under the fields; a blank value hides it.
    var msg by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }

    // Every input uses this single-line field. Passing password as true only masks what is drawn;
    // the state still holds the plain text.
    @Composable
    fun Field(
        label: String,
        value: String,
        onChange: (String) -> Unit,
        kb: KeyboardType = KeyboardType.Text,
        password: Boolean = false
    ) {
        OutlinedTextField(
            value, onChange, Modifier.fillMaxWidth(),
            label = { T(label, 13, C.muted) },
            visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(keyboardType = kb),
            singleLine = true
        )
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            T(
                "Back", 15, C.accent, FontWeight.SemiBold,
                Modifier.clickable(onClick = back).padding(top = 8.dp, end = 16.dp, bottom = 8.dp)
            )
            T(if (create) "Create an account" else "Sign in", 22, weight = FontWeight.Bold)
        }
        T(
            "An account backs up your surveys and lets you ask Example Networks for help. Scanning and mapping work without one.",
            14, C.muted
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Switching mode clears msg, so an error from the other mode does not stay on screen.
            // Typed values are kept, but name and phone are hidden and not sent while signing in.
            Chip("New account", create) { create = true; msg = "" }
            Chip("I have an account", !create) { create = false; msg = "" }
        }
        if (create) {
            Field("First name", first, { first = it })
            Field("Last name", last, { last = it })
        }
        Field("Email", email, { email = it }, KeyboardType.Email)
        if (create) {
            Field("Phone number", phone, { phone = it }, KeyboardType.Phone)
        }
        // The password is sent untrimmed, unlike the other fields, so leading and trailing spaces
        // count. The ten-character note is only label text; nothing here checks the length.
        Field(
            if (create) "Password (10 characters or more)" else "Password",
            pass, { pass = it }, KeyboardType.Password, true
        )
        if (msg.isNotBlank()) T(msg, 14, C.poor)
        if (!create) {
            T(
                "Forgot your password?", 14, C.accent, FontWeight.SemiBold,
                Modifier.clickable {
                    // runCatching drops any failure to start the activity, such as no app being
                    // able to open the link, so a tap never crashes the screen. NEW_TASK lets the
                    // start succeed from a context that is not an activity.
                    runCatching {
                        ctx.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/#/forgot"))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }
                }.padding(vertical = 6.dp)
            )
        }
        Btn(
            if (busy) "Please wait..." else if (create) "Create account" else "Sign in",
            Modifier.fillMaxWidth(),
            enabled = !busy
        ) {
            // busy is set before launching, so the button is disabled and relabelled at once. This
            // blocks a second submit while the first is still running.
            busy = true
            msg = ""
            // The scope comes from rememberCoroutineScope, so the call is cancelled if this screen
            // leaves composition.
            scope.launch {
                // null means success; otherwise the message to show
                val err = if (create) Cloud.register(
                    ctx, first.trim(), last.trim(), email.trim(), phone.trim(), pass
                ) else Cloud.login(ctx, email.trim(), pass)
                // busy is reset on both outcomes. On failure the fields stay filled, so the user
                // can correct them and try again.
                busy = false
                if (err == null) done() else msg = err
            }
        }
        if (create) {
            T("We use your phone number and email only to contact you about your requests.", 12, C.muted)
        }
    }
}
