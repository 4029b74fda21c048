/*
 * Draws the rank picker inside a caller's exposed dropdown box: a read-only text field with a
 * trailing arrow, and a menu of ranks. All three parts share the same MutableState objects. A menu
 * pick writes selectedRank and sets rankExpanded to false, which closes the menu and flips the
 * arrow. The field text comes from rankLabel, not from selectedRank, so the caller supplies the
 * label for the chosen code. Nothing here sets rankExpanded to true.
 */
package co.za.valretra.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@OptIn(ExperimentalMaterial3Api::class)
internal class DisciplinePickerRankField(
    private val rankLabel: String,
    private val rankExpanded: MutableState<Boolean>,
    private val ranks: MutableState<List<Pair<String, String>>>,
    private val selectedRank: MutableState<String>,
) {
    /**
     * Must be called with the enclosing box's ExposedDropdownMenuBoxScope, because menuAnchor and
     * ExposedDropdownMenu exist only in that scope.
     */
    @Composable
    operator fun invoke(
        scope: ExposedDropdownMenuBoxScope,
    ) {
        with(scope) {
            // Read-only field that anchors the rank dropdown
            OutlinedTextField(
                value = rankLabel,
                onValueChange = {},
                modifier = Modifier.fillMaxWidth().menuAnchor(),
                readOnly = true,
                label = { Text(text = "Rank") },
                trailingIcon = {
                    DisciplinePickerRankFieldTrailing(
                        rankExpanded = rankExpanded
                    )()
                },
                supportingText = null,
                isError = false,
                enabled = true,
                singleLine = false,
                maxLines = Int.MAX_VALUE,
                minLines = 1,
            )
            // Shown while rankExpanded is true. Tapping outside closes it by clearing the same
            // flag the arrow reads.
            ExposedDropdownMenu(
                expanded = rankExpanded.value,
                onDismissRequest = {
                    rankExpanded.value = false
                },
            ) {
                DisciplinePickerRankMenu(
                    ranks = ranks,
                    selectedRank = selectedRank,
                    rankExpanded = rankExpanded
                )(this)
            }
        }
    }
}
