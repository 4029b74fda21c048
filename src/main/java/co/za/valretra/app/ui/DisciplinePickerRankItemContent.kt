package co.za.valretra.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shows whatever text it is given. The rank menu passes the display name, not the stored code.
 */
internal class DisciplinePickerRankItemContent(
    private val rankName: String,
) {
    @Composable
    operator fun invoke() {
        Text(text = rankName)
    }
}
