/*
 * Shows one full-screen composable chosen from the Screen variant held in AuthState, passing the
 * state and the view model to each one, and draws an update banner above it. The update state
 * lives only inside AppRoot. A looping effect and the download progress callback both write it,
 * and the banner reads it. A download starts only after check() returns update info. The splash
 * screen is a fixed layout with no state.
 */
package co.za.valretra.app.ui

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import co.za.valretra.app.R
import co.za.valretra.app.update.UpdateChecker
import co.za.valretra.app.update.UpdateState
import kotlinx.coroutines.delay

private const val FLAVOR_CIVILIAN = "civilian"

/**
 * Root of the UI: shows the screen selected in [AuthState.screen], handles the back button and
 * runs the over-the-air update check, with the update banner on top of every screen.
 */
@Composable
fun AppRoot(state: AuthState, model: AuthViewModel) {
    // OTA self-update: check on launch and then every 30 minutes. When an update is found the
    // APK is downloaded and the state moves through Downloading to Ready (or Failed).
    val ctx = LocalContext.current
    // remember keeps one checker across recompositions, and it is built from the application
    // context rather than from the activity.
    val updateChecker = remember { UpdateChecker(ctx.applicationContext) }
    var updateState by remember { mutableStateOf<UpdateState>(UpdateState.Idle) }
    // The Unit key starts this loop once for the life of AppRoot in the composition. It is
    // cancelled when AppRoot leaves, at the delay or at any other suspension point.
    LaunchedEffect(Unit) {
        while (true) {
            // The check is skipped while a download runs or a file is ready. After Idle or Failed
            // it runs again, so a failed download is retried on the next pass.
            if (updateState !is UpdateState.Ready && updateState !is UpdateState.Downloading) {
                // A null result means there is nothing to install, and updateState is left as it
                // was.
                updateChecker.check()?.let { info ->
                    updateState = UpdateState.Downloading(info, 0)
                    // Each progress value replaces the state with a new Downloading, which
                    // recomposes the banner.
                    val file = updateChecker.download(info) { updateState = UpdateState.Downloading(info, it) }
                    updateState = if (file != null) UpdateState.Ready(info, file)
                    else UpdateState.Failed("download failed")
                }
            }
            // 30 × 60 × 1000 = 1,800,000 ms. The delay comes after the check, so the first check
            // runs at once.
            delay(30 * 60 * 1000L)
        }
    }

    // Back goes home; from Home, Login or Splash it moves the app to the background.
    // The web screen handles back itself.
    val activity = ctx as? Activity
    // When this handler is disabled on Screen.Web, the press goes to the web screen's own
    // handling. If the context is not an Activity, back on Home, Login or Splash does nothing.
    BackHandler(enabled = state.screen !is Screen.Web) {
        when (state.screen) {
            is Screen.Home, is Screen.Login, is Screen.Splash -> activity?.moveTaskToBack(true)
            else -> model.navigate(Screen.Home)
        }
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Binding the subject to screen smart-casts it, so the branches can read fields such as
        // email and url.
        when (val screen = state.screen) {
            is Screen.Splash -> SplashScreen(Modifier.fillMaxSize())
            is Screen.Login -> LoginScreen(state, model, Modifier.fillMaxSize())
            is Screen.VerifyOtp -> {
                VerifyOtpScreen(screen.email, state, model, Modifier.fillMaxSize())
            }
            is Screen.Home -> CivilianHomeScreen(state, model, Modifier.fillMaxSize())
            is Screen.Profile -> ProfileScreen(state, model, Modifier.fillMaxSize())
            is Screen.Emergency -> EmergencyScreen(state, model, Modifier.fillMaxSize())
            is Screen.Panic -> PanicScreen(state, model, Modifier.fillMaxSize())
            is Screen.ActivePanics -> ActivePanicsScreen(state, model, Modifier.fillMaxSize())
            is Screen.Shift -> ShiftScreen(state, model, Modifier.fillMaxSize())
            is Screen.GroupSwitch -> GroupSwitchScreen(state, model, Modifier.fillMaxSize())
            is Screen.VoiceAssistant -> VoiceAssistantScreen(state, model, Modifier.fillMaxSize())
            is Screen.Web -> {
                // The web screen's own back action also returns to Home.
                WebViewScreen(
                    url = screen.url,
                    title = screen.title,
                    onBack = { model.navigate(Screen.Home) },
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }

        // OTA update banner — floats at the top of every screen.
        UpdateBanner(updateState, updateChecker, Modifier.align(Alignment.TopCenter))
    }
}

/**
 * Branded launch screen: the logo, the app wordmark and a spinner, centered.
 */
@Composable
private fun SplashScreen(modifier: Modifier = Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Image(
                painter = painterResource(R.drawable.valretra_logo),
                contentDescription = "ValreTra · powered by Mugshotter",
                modifier = Modifier.width(280.dp),
            )
            Spacer(Modifier.size(20.dp))
            Text(
                "MyValreTra",
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.size(24.dp))
            // The spinner has no progress value, so it turns until the screen changes.
            CircularProgressIndicator(Modifier.size(36.dp), color = MaterialTheme.colorScheme.primary)
        }
    }
}
