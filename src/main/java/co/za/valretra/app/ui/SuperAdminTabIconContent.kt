/*
 * Draws the icon for one discipline tab, looking up its image and colour by the tab's code.
 */
package co.za.valretra.app.ui

import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal class SuperAdminTabIconContent(
    private val tab: DiscTab,
    private val idx: Int,
    private val selectedIndex: Int,
) {
    @Composable
    operator fun invoke() {
        // iconForDiscipline returns a pair that is destructured into the image and its discipline
        // colour. The colour is used only when idx equals selectedIndex.
        val (icon: ImageVector, iconColor: Color) = iconForDiscipline(disciplineCode = tab.code)
        // Unselected tabs use the neutral colour, the selected one its discipline colour
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = if (idx != selectedIndex) MaterialTheme.colorScheme.onSurfaceVariant else iconColor,
        )
    }
}
