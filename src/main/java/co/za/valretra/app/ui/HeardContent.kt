/*
 * Shows a two-line caption block: a small label in the theme's muted onSurfaceVariant color, then
 * the current text of a shared mutable state in quotes, set in semibold title type, all within its
 * own padded, top-start aligned column.
 */
package co.za.valretra.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun ColumnScope.HeardContent(heard: MutableState<String>) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.padding(14.dp)
    ) {
        Text(
            "I heard:",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Reading heard.value during composition ties this text to that state, so assigning a new
        // string elsewhere redraws the quote. An empty string still shows a bare pair of quotes.
        Text(
            "\"${heard.value}\"",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold
        )
    }
}
