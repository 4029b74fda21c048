/*
 * Lets a user clock in and out of a patrol shift on a Compose screen, and keeps a foreground
 * LocationService running only while a shift is active. Clocking in checks fine location, plus
 * notification permission on Android 13+, and asks for any missing ones through a multi-permission
 * launcher. Once fine location is held, it calls vm.startShift and starts the service with the
 * active firm id. A LaunchedEffect re-syncs the service whenever the shift or firm changes.
 * Clocking out stops the service and then calls vm.endShift.
 */
package co.za.valretra.app.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import co.za.valretra.app.service.LocationService

@Composable
fun ShiftScreen(state: AuthState, vm: AuthViewModel, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Recomputed on every recomposition, so it flips as soon as the view model publishes or clears
    // activeShift.
    val onShift = state.activeShift != null
    // Screen-local flag that only drives the status text; it is not read from the service and
    // resets if the composable leaves composition.
    var sharingLocation by remember { mutableStateOf(false) }

    // Location and (Android 13+) notification permissions are requested together.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { results ->
        val granted = results[Manifest.permission.ACCESS_FINE_LOCATION] == true
        // Only fine location decides here; a denied notification permission does not block the
        // shift or the service.
        if (granted) {
            vm.startShift()
            startLocationService(context, state.activeFirmId)
            sharingLocation = true
        }
    }

    // Shared entry point for the Clock In button; the permission callback above repeats its grant
    // path.
    fun clockInAndShare() {
        val perms = buildList {
            add(Manifest.permission.ACCESS_FINE_LOCATION)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
        }.toTypedArray()
        // The dialog is skipped only when every requested permission is held. For example, on
        // Android 13+ with location granted but notifications denied, the launcher still runs, and
        // its callback starts the shift because it checks fine location alone.
        val allGranted = perms.all { hasPerm(context, it) }
        if (!allGranted) {
            permLauncher.launch(perms)
        } else {
            // The shift is started even if activeFirmId is null, in which case
            // startLocationService returns without starting anything.
            vm.startShift()
            sharingLocation = true
            startLocationService(context, state.activeFirmId)
        }
    }

    // Keep the foreground service in step with the shift: start it while on shift with
    // location permission granted, stop it once off shift.
    LaunchedEffect(state.activeShift, state.activeFirmId) {
        // Runs on first composition and whenever the shift or firm id changes, so reopening the
        // screen mid-shift sends the service a fresh start intent. If the user is on shift but the
        // firm id or permission is missing, neither branch runs and sharingLocation keeps its last
        // value.
        if (onShift && state.activeFirmId != null && hasPerm(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            startLocationService(context, state.activeFirmId)
            sharingLocation = true
        } else if (!onShift) {
            // Also runs when the screen first opens off shift; stopService on a service that is
            // not running just returns false.
            stopLocationService(context)
            sharingLocation = false
        }
    }

    Column(modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { vm.navigate(Screen.Home) }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }
            Text("Patrol Shift", style = MaterialTheme.typography.titleLarge)
        }

        Spacer(Modifier.height(16.dp))

        ElevatedCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp)) {
                if (onShift) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.LocationOn, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.width(8.dp))
                        Text("On shift", style = MaterialTheme.typography.titleMedium)
                    }
                    Spacer(Modifier.height(8.dp))
                    Text("Started: ${state.activeShift ?: "—"}", style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(16.dp))
                    // The button is disabled while state.loading is set. The service is stopped
                    // only if this screen marked sharing as active. The LaunchedEffect also stops
                    // it once endShift clears activeShift.
                    Button(
                        onClick = {
                            if (sharingLocation) stopLocationService(context)
                            vm.endShift()
                            sharingLocation = false
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !state.loading,
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                    ) { Text("Clock Out") }
                } else {
                    Text("Off shift", style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Clocking in will request location permission and start sharing your position with your dispatcher every 30 seconds. A persistent notification will confirm location sharing is active.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(16.dp))
                    Button(
                        onClick = { clockInAndShare() },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !state.loading,
                    ) { Text("Clock In + Start Location Sharing") }
                }
            }
        }

        if (onShift) {
            Spacer(Modifier.height(12.dp))
            ElevatedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Text("Live location sharing", style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(4.dp))
                    // Reflects the local flag only, so it can read Off while a service started
                    // from an earlier composition is still running.
                    Text(
                        if (sharingLocation)
                            "✅ Active — your dispatcher sees your position update every 30s."
                        else
                            "⚠ Off — clock out and back in to start sharing. Or grant location permission in Settings.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }

        // Errors from the view model appear under both cards, whether on or off shift.
        state.error?.let { Spacer(Modifier.height(8.dp)); Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/**
 * Checks the current grant at call time; nothing is cached between calls.
 */
private fun hasPerm(ctx: Context, perm: String): Boolean =
    ContextCompat.checkSelfPermission(ctx, perm) == PackageManager.PERMISSION_GRANTED

/**
 * Does nothing when firmId is null. Otherwise the id travels as the "firmId" extra, and
 * ContextCompat picks startForegroundService on Android 8+ or startService on older versions.
 */
private fun startLocationService(ctx: Context, firmId: String?) {
    val fid = firmId ?: return
    val i = Intent(ctx, LocationService::class.java).apply { putExtra("firmId", fid) }
    ContextCompat.startForegroundService(ctx, i)
}

private fun stopLocationService(ctx: Context) {
    // Targets the service by class alone, so it stops whichever instance is running regardless of
    // firm id.
    ctx.stopService(Intent(ctx, LocationService::class.java))
}
