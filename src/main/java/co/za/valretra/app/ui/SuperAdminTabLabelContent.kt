/*
 * Draws one tab's label text in the medium label style.
 */
package co.za.valretra.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal class SuperAdminTabLabelContent(
    private val tab: DiscTab,
    private val idx: Int,
    private val selectedIndex: Int,
) {
    @Composable
    operator fun invoke() {
        // Only the tab whose idx equals selectedIndex gets SemiBold. If selectedIndex matches no
        // tab, every label stays Normal.
        Text(
            text = tab.label,
            fontWeight = if (idx == selectedIndex) FontWeight.SemiBold else FontWeight.Normal,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
