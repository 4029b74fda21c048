/*
 * Shows a panic screen where a round button starts a five-second countdown. If the countdown
 * finishes without being cancelled, the screen sends the alert through the view model along with
 * whatever location fix has arrived by then. Three remembered flags decide which of three views is
 * shown: the round button, the countdown card or the sent card. One effect, keyed on the arm flag,
 * runs both the countdown and a location lookup. fetchPanicLocation reports its fix through a
 * callback that writes the shared fix state, which the effect reads at the end, and Stand down
 * ends the panic through the view model and brings the button back.
 */
package co.za.valretra.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.delay

/**
 * Panic screen — one giant red button that sends a firm-wide alert.
 *
 *  - 5-second tap-to-arm confirmation. Tapping the button reveals a
 *    countdown ("Sending panic in 5…") that can be cancelled before
 *    the alert is sent.
 *  - GPS fix at trigger time. We grab a one-shot location with a 10s
 *    timeout and include it in the call. A no-fix panic still goes out
 *    but with lat=null/lng=null.
 *  - The button pulses once the alert has been triggered.
 */
@Composable
fun PanicScreen(
    state: AuthState,
    vm: AuthViewModel,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Arm flag that keys the effect below: setting it true starts the countdown, and setting it
    // false cancels the countdown that is running.
    var showConfirm by remember { mutableStateOf(false) }
    // Set only when the countdown completes and cleared only by Stand down; while it is true,
    // neither the button nor the countdown card is drawn.
    var triggered by remember { mutableStateOf(false) }
    var countdown by remember { mutableIntStateOf(5) }
    // Latest GPS fix — captured on confirm-tap so the 5s countdown has
    // time to fill.
    var fixLat by remember { mutableStateOf<Double?>(null) }
    var fixLng by remember { mutableStateOf<Double?>(null) }
    // Accuracy in meters as reported by the location provider, or null when the fix carries none
    // or no fix arrived.
    var fixAcc by remember { mutableStateOf<Double?>(null) }

    // Drive the 5s countdown. Cancels automatically if the user taps
    // "Cancel" or leaves the confirm state.
    LaunchedEffect(showConfirm) {
        // The effect also restarts when the flag turns false, whether through Cancel or through
        // the trigger step below, and this guard makes that restart do nothing.
        if (!showConfirm) return@LaunchedEffect
        // Clearing the fix first keeps coordinates from an earlier arming out of this alert.
        fixLat = null; fixLng = null; fixAcc = null
        // Kick off a one-shot location request *in parallel* with the
        // countdown so the fix is ready by the time the tick hits 0.
        fetchPanicLocation(context) { lat, lng, acc ->
            fixLat = lat; fixLng = lng; fixAcc = acc
        }
        // fetchPanicLocation only registers listeners and returns at once, so the countdown starts
        // immediately; if no fix has come back when the countdown ends, the alert goes out with
        // nulls.
        countdown = 5
        // Starting from 5, five one-second ticks bring the count to 0, so the alert fires about
        // five seconds after arming; the showConfirm check also stops the loop if the flag drops
        // between ticks.
        while (countdown > 0 && showConfirm) {
            delay(1000)
            countdown--
        }
        // Checked again because the loop can exit through the flag instead of by reaching zero,
        // and only the zero case may send.
        if (showConfirm) {
            // triggered is set before the arm flag is cleared, so the screen goes straight to the
            // sent card instead of briefly showing the button.
            triggered = true
            showConfirm = false
            vm.triggerPanic(fixLat, fixLng, fixAcc)
        }
    }

    // Scale for the round button, 1.0 while idle and 1.2 once triggered; because the button is
    // drawn only when not triggered, after Stand down it reappears at 220 × 1.2 = 264 dp and
    // shrinks back to 220 dp over 800 ms.
    val pulse by animateFloatAsState(
        targetValue = if (triggered) 1.2f else 1.0f,
        animationSpec = tween(durationMillis = 800),
        label = "pulse",
    )

    Column(
        modifier = modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            IconButton(onClick = { vm.navigate(Screen.Home) }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }
            Text("Panic Alert", style = MaterialTheme.typography.titleLarge)
        }

        Spacer(modifier = Modifier.height(32.dp))

        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // The branches are checked in order, so the sent card takes priority over the
            // countdown card if both flags are true together.
            if (triggered) {
                Card(
                    modifier = Modifier
                        .fillMaxWidth(0.85f)
                        .padding(16.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.errorContainer,
                    ),
                ) {
                    Column(
                        modifier = Modifier.padding(20.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Warning,
                            contentDescription = null,
                            modifier = Modifier.size(48.dp),
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        Text("PANIC ALERT SENT", style = MaterialTheme.typography.titleLarge)
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            "Firm admins have been notified via email + Telegram.",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                        // Ends the panic in the view model and clears triggered, which brings back
                        // the round button.
                        Button(onClick = { vm.endPanic(); triggered = false }) { Text("Stand down") }
                    }
                }
            } else if (showConfirm) {
                Card(
                    modifier = Modifier
                        .fillMaxWidth(0.85f)
                        .padding(16.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.errorContainer,
                    ),
                ) {
                    Column(
                        modifier = Modifier.padding(20.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text("Sending panic in ${countdown}…", style = MaterialTheme.typography.titleLarge)
                        Spacer(modifier = Modifier.height(16.dp))
                        // Dropping the arm flag cancels the countdown effect, and resetting the
                        // number makes the next arming show 5 on screen.
                        OutlinedButton(onClick = { showConfirm = false; countdown = 5 }) { Text("Cancel") }
                    }
                }
            } else {
                // The circle's diameter is 220 dp multiplied by the pulse scale.
                Box(
                    modifier = Modifier
                        .size((220 * pulse).dp)
                        .clip(CircleShape)
                        .background(Color(0xFFDC2626)),
                    contentAlignment = Alignment.Center,
                ) {
                    // Tapping this surface arms the countdown.
                    TextButton(onClick = { showConfirm = true }) {
                        Text("PANIC", color = Color.White, style = MaterialTheme.typography.headlineLarge)
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(24.dp))

        // Shown only while the auth state carries an error; nothing on this screen clears it.
        state.error?.let {
            Text(text = it, color = MaterialTheme.colorScheme.error)
        }

        Text(
            "Panic alerts admins of your firm. Don't use for non-emergencies.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * One-shot location fetch. Uses getCurrentLocation (10 second limit) and
 * falls back to getLastLocation if no fresh fix is returned.
 * Always calls onResult (with nulls on failure) so the caller can
 * proceed with a location-less panic.
 */
@Suppress("MissingPermission")
internal fun fetchPanicLocation(
    ctx: Context,
    onResult: (Double?, Double?, Double?) -> Unit,
) {
    val fine = ContextCompat.checkSelfPermission(
        ctx, Manifest.permission.ACCESS_FINE_LOCATION,
    )
    val coarse = ContextCompat.checkSelfPermission(
        ctx, Manifest.permission.ACCESS_COARSE_LOCATION,
    )
    // Either fine or coarse permission is enough to try; with neither, the caller gets three nulls
    // at once and no request is made.
    if (fine != PackageManager.PERMISSION_GRANTED && coarse != PackageManager.PERMISSION_GRANTED) {
        onResult(null, null, null)
        return
    }

    // A new fused provider client is created on every call; nothing is kept between panics.
    val client = LocationServices.getFusedLocationProviderClient(ctx)
    // A maximum update age of 0 rules out any cached fix, so the request must get a new one within
    // the 10,000 ms duration or return null.
    val req = CurrentLocationRequest.Builder()
        .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
        .setMaxUpdateAgeMillis(0)
        .setDurationMillis(10_000)
        .build()
    // Passing null as the cancellation token means nothing here can stop this request, even if the
    // countdown is cancelled.
    client.getCurrentLocation(req, null)
        .addOnSuccessListener { loc: Location? ->
            if (loc != null) {
                // Location reports accuracy as a Float in meters; it is widened to Double, and
                // only when hasAccuracy is true, otherwise null is passed.
                onResult(loc.latitude, loc.longitude, if (loc.hasAccuracy()) loc.accuracy.toDouble() else null)
            } else {
                // Fall back to last-known if no fresh fix was returned.
                client.lastLocation
                    .addOnSuccessListener { last ->
                        onResult(
                            last?.latitude, last?.longitude,
                            last?.let { if (it.hasAccuracy()) it.accuracy.toDouble() else null },
                        )
                    }
                    .addOnFailureListener { onResult(null, null, null) }
            }
        }
        .addOnFailureListener {
            // A failed fresh request does not fall back to the last-known location; it reports
            // three nulls straight away.
            onResult(null, null, null)
        }
}
