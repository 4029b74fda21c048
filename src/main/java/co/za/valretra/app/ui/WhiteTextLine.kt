/*
 * Draws one line of text in fixed white, ignoring theme colors, with 14 dp padding on every side;
 * callable only from inside a Column's content scope.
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
fun ColumnScope.WhiteTextLine(line: String) {
    Text(line, color = Color.White, modifier = Modifier.padding(14.dp))

}
