/*
 * Draws the bold white label for a one-shot voice command button, and its text follows the shared
 * listening state.
 */
package co.za.valretra.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

internal class OneShotButtonLabel(
    private val listening: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Because this reads listening.value, Compose redraws the label whenever that state flips.
        Text(
            text = if (listening.value) "Stop listening" else "🎙 One-shot command",
            color = Color.White,
            fontWeight = FontWeight.Bold,
        )
    }
}
