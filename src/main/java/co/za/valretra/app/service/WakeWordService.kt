package co.za.valretra.app.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.core.app.NotificationCompat
import co.za.valretra.app.api.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Foreground service that keeps a speech recognizer listening in the background and raises the
 * civilian panic when it hears the wake phrase.
 */
class WakeWordService : Service() {

    companion object {
        const val CHANNEL_ID = "fw_wake"
        const val NOTIFICATION_ID = 4712
        const val WAKE_PHRASE = "hi valretra"

        /** True while the service runs, so the switch shows the listener's real state. */
        @Volatile var listening = false
    }

    private lateinit var api: ApiClient
    private var recognizer: SpeechRecognizer? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate() {
        super.onCreate()
        api = ApiClient(applicationContext)
        // Low importance: the listener's notification stays in the shade without a sound.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Wake phrase listener",
            NotificationManager.IMPORTANCE_LOW,
        )
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        listening = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIFICATION_ID, notification("Listening for \"Hi ValreTra\""))
        // A second start only renews the notification; one recognizer keeps listening.
        if (recognizer == null) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(this).apply {
                // After an error (silence, no match) the listener starts again a second later.
                val listener = ResultsListener(::onHeard) { handler.postDelayed(::listen, 1_000) }
                setRecognitionListener(listener)
            }
            listen()
        }
        return START_STICKY
    }

    /** Starts one round of free-form recognition. */
    private fun listen() {
        recognizer?.startListening(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(
                    RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
                )
        )
    }

    /** Raises the civilian panic when [heard] holds the wake phrase, then listens again. */
    private fun onHeard(heard: List<String>) {
        if (heard.any { it.lowercase().contains(WAKE_PHRASE) }) {
            scope.launch {
                val ok = api.postFormPairs(
                    "/valretra/api/civilian/panic",
                    listOf("message" to "Wake phrase heard"),
                )
                // The same id replaces the listening notification with the outcome.
                val text = if (ok) {
                    "🚨 Panic sent — help is on the way"
                } else {
                    "Could not send panic — try again"
                }
                val manager = getSystemService(NotificationManager::class.java)
                manager?.notify(NOTIFICATION_ID, notification(text))
            }
        }
        listen()
    }

    /** The service's ongoing notification, showing [text]. */
    private fun notification(text: String): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("ValreTra voice")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setOngoing(true)
            .build()

    override fun onDestroy() {
        listening = false
        handler.removeCallbacksAndMessages(null)
        recognizer?.destroy()
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
