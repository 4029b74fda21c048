/*
 * Draws the rank field's dropdown arrow from the shared rankExpanded flag, so the arrow changes
 * direction whenever the menu opens or closes.
 */
package co.za.valretra.app.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@OptIn(ExperimentalMaterial3Api::class)
internal class DisciplinePickerRankFieldTrailing(
    private val rankExpanded: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        ExposedDropdownMenuDefaults.TrailingIcon(expanded = rankExpanded.value)
    }
}
