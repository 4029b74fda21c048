/*
 * Draws a settings row for always-on wake-word listening, made of a hearing icon, a title with a
 * status line, and a switch. The icon, its tint, the text colours and the status wording are all
 * read from wakeWordOn, so the row redraws when that state changes. The switch writes nothing
 * itself. It hands the requested value to toggleWake, along with the context, the permission
 * launcher and both shared states. The row therefore only changes if that call updates wakeWordOn.
 */
package co.za.valretra.app.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HearingDisabled
import androidx.compose.material.icons.filled.Hearing
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Both MutableState values are owned by the caller. This class reads wakeWordOn and passes both
 * states on to toggleWake.
 */
internal class VoiceAssistantListeningRow(
    private val context: Context,
    private val micPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val wakeWordOn: MutableState<Boolean>,
    private val startServiceAfterPermission: MutableState<Boolean>,
) {
    /**
     * The invoke function is declared on ColumnScope, so it can only be called inside a Column's
     * content.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = if (wakeWordOn.value) Icons.Filled.Hearing else Icons.Filled.HearingDisabled,
                contentDescription = null,
                modifier = Modifier.size(36.dp),
                tint = if (wakeWordOn.value) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column all the width left after the icon, spacer and
            // switch, which keeps the switch at the row's end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "Always listen for \"Hi ValreTra\"",
                    color = if (wakeWordOn.value) Color.White else MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    if (wakeWordOn.value) {
                        "Active — a small notification keeps the listener alive in the background."
                    } else {
                        "Off. Turn this on for hands-free panic activation."
                    },
                    color = if (wakeWordOn.value) Color(0xFFD1FAE5) else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The value on is what the user asked for, not the stored state. The switch keeps
            // showing wakeWordOn until something updates it.
            Switch(
                checked = wakeWordOn.value,
                onCheckedChange = { on ->
                    toggleWake(context, micPermission, startServiceAfterPermission, wakeWordOn, on)
                },
            )
        }
    }
}
