/*
 * The app's frame: App holds the current screen and shows it, asks for location permission, and
 * themes everything from Prefs.dark. Home, Onboard and Settings are the frame's own screens.
 */
package net.cydaria.sentinel

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun App(mon: WifiMonitor) {
    val ctx = LocalContext.current
    // The first screen is chosen once, when App is first composed: Home if Prefs.onboarded is set,
    // else Onboard. After that, only writes to scr.value change the screen.
    val scr = remember { mutableStateOf<Scr>(if (Prefs.onboarded) Scr.Home else Scr.Onboard) }
    // Only fine location is checked here. Within App, only the launcher callback below updates
    // this value afterwards.
    val granted = remember {
        mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
    }
    // Any granted entry counts. If the user grants coarse location but denies fine, the map holds
    // one true, so granted becomes true.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { r ->
        granted.value = r.values.any { it }
    }
    // Both permissions are requested together, so the user can grant the approximate one alone.
    val ask = { launcher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) }
    // go and home only replace scr.value. The when below then shows the matching screen.
    val go: (Scr) -> Unit = { scr.value = it }
    val home = { scr.value = Scr.Home }
    // s is read once per recomposition, so the back handler and every when branch see the same
    // screen. Reading it into a local also lets the smart casts to Run, Result, Speed and Account
    // reach s.s, s.id and s.then.
    val s = scr.value
    // Screens without a back handler of their own return Home (Account to where it was going).
    BackHandler(s != Scr.Home && s != Scr.Onboard) { scr.value = if (s is Scr.Account) s.then else Scr.Home }

    // The colour scheme follows Prefs.dark as read during this composition.
    MaterialTheme(colorScheme = if (Prefs.dark) darkColorScheme() else lightColorScheme()) {
        // The box fills the window, so the background lies behind every screen.
        Box(Modifier.fillMaxSize().background(C.bg)) {
            when (s) {
                // The content object is kept while Home stays shown and is rebuilt only when mon
                // changes. The trailing () calls it.
                Scr.Home -> remember(mon) { AppHomeContent(mon, ask, granted, scr) }()
                // Kept without keys, so it is rebuilt each time this branch enters composition
                // again.
                Scr.Surveys -> remember { AppSurveysContent(scr) }()
                Scr.Settings -> remember { AppSettingsContent(scr) }()
                // Onboard gets home, so finishing the introduction lands on Home.
                Scr.Onboard -> Onboard(home)
                // A new survey goes straight into the Run screen for that survey.
                Scr.NewSurvey -> NewSurvey(mon, home) { go(Scr.Run(it)) }
                is Scr.Run -> RunSurvey(mon, s.s, granted.value, ask, home) { go(Scr.Result(it)) }
                is Scr.Result -> Results(s.id, { go(Scr.Account(s)) }, { go(Scr.Speed(s.id)) }, { go(Scr.Run(it)) }, home)
                is Scr.Speed -> SpeedScreen(mon, s.surveyId) { go(s.surveyId?.let { Scr.Result(it) } ?: Scr.Home) }
                Scr.Meter -> MeterScreen(mon, home)
                Scr.DriveMode -> DriveScreen(mon, granted.value, ask, home)
                is Scr.Account -> AccountScreen({ go(s.then) }, { go(s.then) })
            }
        }
    }
}

/**
 * Wraps a screen in a scrolling, padded column with 12 dp gaps, and places the content below the
 * title.
 */
@Composable
private fun Screen(title: String, content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        T(title, 26, weight = FontWeight.Bold)
        content()
    }
}

/**
 * A full-width card that runs onClick when tapped. The title is set at 18, above the description
 * at 13.
 */
@Composable
private fun Entry(title: String, text: String, onClick: () -> Unit) {
    Card(Modifier.fillMaxWidth(), onClick = onClick) {
        T(title, 18, weight = FontWeight.Bold)
        T(text, 13, C.muted)
    }
}

@Composable
fun Home(mon: WifiMonitor, granted: Boolean, ask: () -> Unit, go: (Scr) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val live = mon.live
    // Looked up once while Home stays composed. The Continue entry appears only if this is
    // non-null.
    val going = remember { Store.inProgress(ctx) }
    var offer by remember { mutableStateOf<JSONObject?>(null) }
    // Progress text shared with the install job. While it is blank, the entry shows the tap hint.
    val busy = remember { mutableStateOf("") }
    // Runs once when Home enters composition. The update entry appears only if check returns a
    // non-null offer.
    LaunchedEffect(Unit) { offer = Updater.check() }

    Screen("Sentinel") {
        T(
            if (live.connected) "Wi-Fi: ${live.ssid.ifBlank { "Connected network" }}  -  ${live.rssi} dBm, ${quality(live.rssi).word}"
            else "Not connected to Wi-Fi",
            color = if (live.connected) qColor(quality(live.rssi)) else C.muted,
        )
        // Shown only while location is not granted. Tapping it starts the same request as App's
        // ask.
        if (!granted) Entry("Allow location", "Android shares Wi-Fi names and scans only with location access.", ask)
        offer?.let { u ->
            Entry("Update ${u.optString("version")} available", busy.value.ifBlank { "Tap to download and install" }) {
                // The install runs in Home's composition scope, so leaving Home cancels it.
                scope.launch { HomeUpdateInstall(ctx, u, busy).run() }
            }
        }
        // Reopens the unfinished survey in the Run screen.
        going?.let { Entry("Continue", "${it.name}: pick up the walk where you left it") { go(Scr.Run(it)) } }
        Entry("Map my Wi-Fi", "Walk a floor plan and see where the signal is strong or weak") { go(Scr.NewSurvey) }
        Entry("Signal meter", "Find the best spot with a live needle") { go(Scr.Meter) }
        // The null survey id makes App's exit from the speed screen go Home rather than to a
        // result.
        Entry("Speed check", "Measure download, upload and latency") { go(Scr.Speed(null)) }
        Entry("Drive mode", "Log Wi-Fi and mobile signal along a route") { go(Scr.DriveMode) }
        Entry("Surveys", "Saved surveys and drives") { go(Scr.Surveys) }
        Entry("Settings", "Theme, details, account and updates") { go(Scr.Settings) }
    }
}

@Composable
fun Onboard(done: () -> Unit) {
    Screen("Welcome to Sentinel") {
        T("Sentinel shows how good your Wi-Fi is, and where.")
        T("Walk a floor plan and get a map of strong and weak spots, find the best spot with the signal meter, check your speed, and log the signal while you drive.", color = C.muted)
        T("Location access lets Android share Wi-Fi names and scans with the app.", color = C.muted)
        // Saving onboarded first makes later launches start on Home. done then moves this session
        // to Home.
        Btn("Get started", Modifier.fillMaxWidth()) { Prefs.saveOnboarded(true); done() }
    }
}

@Composable
fun Settings(onAccount: () -> Unit, onOnboard: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val msg = remember { mutableStateOf("") }
    Screen("Settings") {
        Label("Display")
        // Each chip saves the opposite of the preference's current value.
        Chip("Dark theme", Prefs.dark) { Prefs.saveDark(!Prefs.dark) }
        Chip("Technical details", Prefs.tech) { Prefs.saveTech(!Prefs.tech) }
        Chip("Beep in the signal meter", Prefs.beep) { Prefs.saveBeep(!Prefs.beep) }
        Chip("Compass in surveys", Prefs.compass) { Prefs.saveCompass(!Prefs.compass) }
        MapStyleRow()
        Label("Account")
        Card(Modifier.fillMaxWidth()) {
            // A non-null Cloud.token counts as signed in. The with block calls the card object's
            // invoke.
            if (Cloud.token != null) with(SettingsSignInCard(scope, ctx)) { invoke() }
            else {
                T("Not signed in", 16, weight = FontWeight.SemiBold)
                T("An account backs up surveys and lets you ask a technician.", 13, C.muted)
                Btn("Sign in or create account", Modifier.fillMaxWidth().padding(top = 10.dp), onClick = onAccount)
            }
        }
        // The update check exists only in builds with SELF_UPDATE set. Its outcome text goes to
        // msg, which stays hidden while blank.
        if (BuildConfig.SELF_UPDATE) {
            Btn("Check for updates", Modifier.fillMaxWidth(), primary = false) { scope.launch { SettingsUpdateCheck(ctx, msg).run() } }
            if (msg.value.isNotBlank()) T(msg.value, 13, C.muted)
        }
        // What showing the introduction again does is left to the onOnboard the caller passes in.
        Btn("Show the introduction again", Modifier.fillMaxWidth(), primary = false, onClick = onOnboard)
        T("Version ${BuildConfig.VERSION_NAME}", 13, C.muted)
    }
}
