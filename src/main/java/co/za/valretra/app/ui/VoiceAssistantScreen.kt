package co.za.valretra.app.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import co.za.valretra.app.service.ResultsListener
import co.za.valretra.app.service.WakeWordService

/** Turns the wake-phrase listener on (asking for the microphone first when needed) or off. */
internal fun toggleWake(
    context: Context,
    micPermission: ManagedActivityResultLauncher<String, Boolean>,
    startServiceAfterPermission: MutableState<Boolean>,
    wakeWordOn: MutableState<Boolean>,
    on: Boolean,
) {
    val intent = Intent(context, WakeWordService::class.java)
    if (!on) {
        context.stopService(intent)
        wakeWordOn.value = false
    } else if (!hasMic(context)) {
        startServiceAfterPermission.value = true
        micPermission.launch(Manifest.permission.RECORD_AUDIO)
    } else {
        ContextCompat.startForegroundService(context, intent)
        wakeWordOn.value = true
    }
}

/** True when the app may record audio. */
private fun hasMic(ctx: Context) =
    ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED

/** Voice commands: a one-shot command ("panic" raises the civilian panic) and the wake phrase. */
@Composable
fun VoiceAssistantScreen(state: AuthState, vm: AuthViewModel, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val listening = remember { mutableStateOf(false) }
    val heard = remember { mutableStateOf("") }
    val reply = remember { mutableStateOf<Pair<String, String>?>(null) }
    val wakeWordOn = remember { mutableStateOf(WakeWordService.listening) }
    // Set while the microphone prompt was asked for the wake switch rather than a one-shot command.
    val startServiceAfterPermission = remember { mutableStateOf(false) }
    val recognizer = remember { SpeechRecognizer.createSpeechRecognizer(ctx) }

    DisposableEffect(recognizer) {
        val listener = ResultsListener(
            onHeard = { results ->
                listening.value = false
                heard.value = results.firstOrNull().orEmpty()
                val isPanic = results.any {
                    it.contains("panic", true) || it.contains("help", true)
                }
                reply.value = if (isPanic) {
                    val message = "Voice command: ${heard.value}"
                    // A current fix, as Home's panic sends; without one the panic goes out at once.
                    fetchPanicLocation(ctx) { lat, lng, _ ->
                        vm.triggerCivilianPanic(lat, lng, message)
                    }
                    "Sending your panic to all responders." to "Stay where you are if it is safe."
                } else {
                    "Sorry, I didn't understand that." to "Say \"panic\" to raise an alert."
                }
            },
            onFailed = { listening.value = false },
        )
        recognizer.setRecognitionListener(listener)
        SpeechRecognizerDisposer(recognizer)
    }

    /** Starts one round of free-form recognition for a command. */
    fun listenOnce() {
        listening.value = true
        recognizer.startListening(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(
                    RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
                )
        )
    }

    val micPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (!granted) {
            // A denial ends this request; a later one-shot prompt listens once instead.
            startServiceAfterPermission.value = false
            return@rememberLauncherForActivityResult
        }
        if (startServiceAfterPermission.value) {
            startServiceAfterPermission.value = false
            ContextCompat.startForegroundService(ctx, Intent(ctx, WakeWordService::class.java))
            wakeWordOn.value = true
        } else {
            listenOnce()
        }
    }

    Column(modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        BackTitleRow("Voice assistant") { vm.navigate(Screen.Home) }
        // Green while the wake-phrase listener runs.
        val wakeColor = if (wakeWordOn.value) Color(0xFF065F46) else Color(0xFF111827)
        Card(colors = CardDefaults.cardColors(containerColor = wakeColor)) {
            val row = VoiceAssistantListeningRow(
                ctx,
                micPermission,
                wakeWordOn,
                startServiceAfterPermission,
            )
            with(row) { invoke() }
        }
        Button(
            onClick = {
                when {
                    listening.value -> {
                        recognizer.stopListening()
                        listening.value = false
                    }
                    hasMic(ctx) -> listenOnce()
                    else -> micPermission.launch(Manifest.permission.RECORD_AUDIO)
                }
            },
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF7C3AED)),
            modifier = Modifier.fillMaxWidth(),
        ) { with(OneShotButtonLabel(listening)) { invoke() } }
        if (heard.value.isNotEmpty()) Card { HeardContent(heard) }
        reply.value?.let { (line, second) ->
            Card(colors = CardDefaults.cardColors(containerColor = Color(0xFF1E3A8A))) {
                WhiteTextLine(line)
                WhiteTextLineSecond(second)
            }
        }
    }
}
