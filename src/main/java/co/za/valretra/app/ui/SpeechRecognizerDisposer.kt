/*
 * Wraps a nullable speech recognizer as a Compose effect cleanup that destroys it on disposal.
 */
package co.za.valretra.app.ui

import android.speech.SpeechRecognizer
import androidx.compose.runtime.DisposableEffectResult

class SpeechRecognizerDisposer(private val recognizer: SpeechRecognizer?) :
    DisposableEffectResult {
    override fun dispose() {
        recognizer?.destroy()
    }
}
