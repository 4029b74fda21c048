/*
 * Turns the recognizer's callbacks into two lambdas. Final results reach onHeard, errors reach
 * onFailed with their error code, and every other callback does nothing.
 */
package co.za.valretra.app.service

import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer

/** A [RecognitionListener] that hands on only what was heard, or the error code. */
class ResultsListener(
    private val onHeard: (List<String>) -> Unit,
    private val onFailed: (Int) -> Unit,
) : RecognitionListener {
    /**
     * A null bundle or an absent results list becomes an empty list, so onHeard still runs and
     * gets a non-null list.
     */
    override fun onResults(results: Bundle?) =
        onHeard(results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).orEmpty())
    override fun onError(error: Int) = onFailed(error)
    override fun onReadyForSpeech(params: Bundle?) {}
    override fun onBeginningOfSpeech() {}
    override fun onRmsChanged(rmsdB: Float) {}
    override fun onBufferReceived(buffer: ByteArray?) {}
    override fun onEndOfSpeech() {}
    override fun onPartialResults(partialResults: Bundle?) {}
    override fun onEvent(eventType: Int, params: Bundle?) {}
}
