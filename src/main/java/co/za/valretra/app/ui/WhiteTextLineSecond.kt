/*
 * Renders its string just as WhiteTextLine does: fixed white text with 14 dp padding on every
 * side, callable only from inside a Column's content scope.
 */
package co.za.valretra.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun ColumnScope.WhiteTextLineSecond(second: String) {
    Text(second, color = Color.White, modifier = Modifier.padding(14.dp))
}
