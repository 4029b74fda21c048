/*
 * Wraps a fixed string as a column-scope composable lambda, so it can be passed wherever such
 * content is expected. It draws the text in white with 12 dp padding.
 */
package co.za.valretra.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private class EmergencyScreenCardText(private val text: String) :
    @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Text(text = text, color = Color.White, modifier = Modifier.padding(12.dp))
    }
}
