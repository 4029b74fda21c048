/*
 * Runs a foreground service that sends the device's location to the API and polls it for
 * dispatches and panic alerts. onStartCommand takes the firm ID from the intent and promotes the
 * service with an ongoing notification on the low-importance channel. It then registers the
 * location callback and starts one polling coroutine. The location callback and the poll loop both
 * read the shared firmId and do nothing while it is null. Poll results pass through the seen-ID
 * sets, and only unseen ones reach notifyAlert, which beeps and posts on the high-importance
 * channel created in onCreate.
 */
package co.za.valretra.app.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.Looper

import androidx.core.app.NotificationCompat

import co.za.valretra.app.MainActivity
import co.za.valretra.app.api.ApiClient

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Foreground service that posts the patrol location every 30 s and polls for
 * new dispatches + panic alerts every 20 s, posting a high-importance
 * heads-up notification with a short tone on new events.
 */
class LocationService : Service() {

    companion object {
        const val CHANNEL_ID = "fw_location"
        const val ALERT_CHANNEL_ID = "fw_alerts"
        /**
         * The alert IDs computed in notifyAlert run from 5000 to 5000 + 65535. This ID is below
         * 5000, so an alert can never replace the foreground notification.
         */
        const val NOTIFICATION_ID = 4711
        const val ALERT_BASE_ID = 5000
    }

    private lateinit var api: ApiClient
    private lateinit var fused: FusedLocationProviderClient
    /**
     * SupervisorJob keeps a failed upload or beep-cleanup coroutine from cancelling the poll loop;
     * the scope is cancelled as a whole in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * This is null until an intent carries "firmId". While it is null, no location is posted and
     * no poll runs.
     */
    private var firmId: String? = null

    // IDs already surfaced, so a dispatch or panic doesn't alert twice
    // across consecutive polls.
    private val seenDispatch = mutableSetOf<String>()
    private val seenPanic = mutableSetOf<String>()
    private var pollJob: Job? = null
    private var primed = false // first poll just records existing IDs without beeping

    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            val loc = result.lastLocation ?: return
            // Fixes that arrive before a firm is known are dropped, not queued. Each upload runs
            // in its own IO coroutine, so the main-looper callback never blocks on the network.
            val f = firmId ?: return
            scope.launch { api.postLocation(f, loc.latitude, loc.longitude) }
        }
    }

    override fun onCreate() {
        super.onCreate()
        fused = LocationServices.getFusedLocationProviderClient(this)
        api = ApiClient(applicationContext)
        ensureChannels()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A sticky restart delivers a null intent, and an intent without the extra yields null. In
        // both cases the elvis keeps the previous firm ID.
        firmId = intent?.getStringExtra("firmId") ?: firmId
        val notification = buildNotification("Sharing patrol location · every 30s")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }

        // The request asks for a fix about every 30 s but accepts one as often as every 15 s, and
        // only when the device has moved at least 5 m.
        val req = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 30_000)
            .setMinUpdateIntervalMillis(15_000)
            .setMinUpdateDistanceMeters(5f)
            .build()
        try {
            fused.requestLocationUpdates(req, callback, Looper.getMainLooper())
        } catch (e: SecurityException) {
            // Location permission not granted — stop cleanly.
            stopSelf()
        }
        // The polling loop starts here whether or not the location request succeeded.
        startAlertPolling()
        return START_STICKY
    }

    override fun onDestroy() {
        // Removal errors are swallowed so that the poll job and the scope are still cancelled
        // afterwards.
        try { fused.removeLocationUpdates(callback) } catch (_: Exception) {}
        pollJob?.cancel()
        // Cancelling the scope also interrupts pending beep delays, whose finally blocks then
        // release their ToneGenerator.
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    // ----- Alert polling -----

    private fun startAlertPolling() {
        // Repeated onStartCommand calls reach this guard, so only one loop ever runs at a time.
        if (pollJob?.isActive == true) return
        pollJob = scope.launch {
            while (isActive) {
                // firmId is read afresh on each 20 s tick, so a firm supplied by a later start
                // command takes effect on the next tick.
                val myFirm = firmId
                if (myFirm != null) {
                    try {
                        val dispatches = api.fetchMyDispatches(myFirm)
                        val panics = api.fetchActivePanics()

                        // primed is set only after both fetches succeed. If the first poll throws,
                        // the next successful poll does the priming, and nothing beeps until then.
                        if (!primed) {
                            for (d in dispatches) {
                                val id = d.optString("id"); if (id.isNotEmpty()) seenDispatch.add(id)
                            }
                            for (p in panics) {
                                val id = p.optString("broadcast_id"); if (id.isNotEmpty()) seenPanic.add(id)
                            }
                            primed = true
                        } else {
                            for (d in dispatches) {
                                val id = d.optString("id")
                                // add returns false for an ID already in the set. One call
                                // therefore both skips repeats and records new IDs. Items with an
                                // empty ID are never recorded and never alert.
                                if (id.isEmpty() || !seenDispatch.add(id)) continue
                                // A dispatch without a "priority" key shows as "P2"; "p1" becomes
                                // "P1".
                                val priority = d.optString("priority", "p2").uppercase()
                                notifyAlert(
                                    title = "🔔 Dispatch ($priority)",
                                    body = dispatchBody(d),
                                    lat = d.optDoubleOrNull("lat"),
                                    lng = d.optDoubleOrNull("lng"),
                                    tag = "disp_$id"
                                )
                            }
                            for (p in panics) {
                                val id = p.optString("broadcast_id")
                                if (id.isEmpty() || !seenPanic.add(id)) continue
                                // A missing or JSON-null panicker_name gives the title "🚨 PANIC —
                                // alert".
                                val panicker = p.optStringOrNull("panicker_name") ?: "alert"
                                val firm = p.optStringOrNull("firm_name").orEmpty()
                                    .ifEmpty { "Tap to open ValreTra" }
                                notifyAlert(
                                    title = "🚨 PANIC — $panicker",
                                    body  = firm,
                                    lat   = p.optDoubleOrNull("lat"),
                                    lng   = p.optDoubleOrNull("lng"),
                                    tag   = "panic_$id"
                                )
                            }
                        }
                    } catch (e: Exception) {
                        // Errors are ignored — we'll try again next tick.
                    }
                }
                delay(20_000)
            }
        }
    }

    /**
     * Returns null for a missing key, a JSON null, or a value optDouble cannot read as a number,
     * which comes back as NaN. A numeric string such as "12.5" is coerced to 12.5.
     */
    private fun JSONObject.optDoubleOrNull(key: String): Double? {
        if (!has(key) || isNull(key)) return null
        val v = optDouble(key, Double.NaN); return if (v.isNaN()) null else v
    }

    /** Null for a missing key or a JSON null, which optString would turn into the text "null". */
    private fun JSONObject.optStringOrNull(key: String): String? =
        if (isNull(key)) null else optString(key)

    /**
     * Joins whichever parts are present with " · ". For example, location "Gate 3", note "Alarm"
     * and no dispatcher fields give "📍 Gate 3 · Alarm · from Dispatch".
     */
    private fun dispatchBody(d: JSONObject): String {
        val pieces = mutableListOf<String>()
        val loc = d.optStringOrNull("location_name").orEmpty(); if (loc.isNotEmpty()) pieces.add("📍 $loc")
        val note = d.optStringOrNull("note").orEmpty(); if (note.isNotEmpty()) pieces.add(note)
        // Falls back from full name to email to the literal "Dispatch". The email is used even
        // when it is an empty string.
        val from = d.optStringOrNull("dispatcher_full_name").orEmpty()
            .ifEmpty { d.optStringOrNull("dispatcher_email") ?: "Dispatch" }
        pieces.add("from $from")
        return pieces.joinToString(" · ")
    }

    private fun notifyAlert(
        title: String,
        body: String,
        lat: Double?,
        lng: Double?,
        tag: String
    ) {
        // Short audio cue on the notification stream.
        beep()

        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val builder = NotificationCompat.Builder(this, ALERT_CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    this, 0,
                    Intent(this, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
        // The Navigate action is added only when both coordinates parsed. It opens a maps
        // directions view aimed at the event's location.
        if (lat != null && lng != null) {
            val navIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/dir/?api=1&destination=$lat,$lng"))
            // The request code comes from the tag, so each event gets a distinct PendingIntent.
            // With one fixed code, FLAG_UPDATE_CURRENT would overwrite the destination of earlier
            // alerts' Navigate buttons.
            builder.addAction(
                android.R.drawable.ic_menu_directions, "Navigate",
                PendingIntent.getActivity(this, tag.hashCode(), navIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            )
        }
        try {
            // The low 16 bits of the tag's hash keep the ID in 5000..70535, and each tag always
            // maps to the same ID. For example, a hash of 0x12340007 gives 5000 + 7 = 5007.
            nm.notify(ALERT_BASE_ID + (tag.hashCode() and 0xFFFF), builder.build())
        } catch (_: Exception) {}
    }

    private fun beep() {
        try {
            val tg = ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME)
            tg.startTone(ToneGenerator.TONE_PROP_BEEP2, 400)
            // Clean up after the tone has finished, or at once if the service stops first
            scope.launch {
                // Waiting 800 ms, twice the 400 ms tone, lets the tone finish before release.
                try { delay(800) } finally { try { tg.release() } catch (_: Exception) {} }
            }
        } catch (_: Exception) {}
    }

    // ----- Notification channels -----

    private fun ensureChannels() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Each channel is created only if it does not yet exist, so an existing channel is left as
        // it is.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(NotificationChannel(
                CHANNEL_ID, "Patrol location sharing",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Active while you're on a NW patrol shift"
                setShowBadge(false)
            })
        }
        if (nm.getNotificationChannel(ALERT_CHANNEL_ID) == null) {
            nm.createNotificationChannel(NotificationChannel(
                ALERT_CHANNEL_ID, "Dispatch & panic alerts",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Plays a sound when you receive a dispatch or a panic alert"
                enableVibration(true)
                setShowBadge(true)
            })
        }
    }

    /**
     * setOnlyAlertOnce stops later posts of this notification from re-alerting. The low-importance
     * channel keeps the ongoing notification quiet.
     */
    private fun buildNotification(text: String): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("ValreTra")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    this,
                    0,
                    Intent(this, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
            .build()
    }
}
