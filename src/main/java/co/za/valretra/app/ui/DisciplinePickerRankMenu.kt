package co.za.valretra.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@OptIn(ExperimentalMaterial3Api::class)
internal class DisciplinePickerRankMenu(
    private val ranks: MutableState<List<Pair<String, String>>>,
    private val selectedRank: MutableState<String>,
    private val rankExpanded: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        // Each pair is (name, short label). Picking a rank stores the name in selectedRank, and
        // the menu shows only the label. An empty list opens an empty menu.
        for ((name: String, shortLabel: String) in ranks.value) {
            // The click lambda is remembered with the name as its key, so it is rebuilt only when
            // the rank at this position changes.
            DropdownMenuItem(
                text = {
                    DisciplinePickerRankItemContent(
                        rankName = shortLabel
                    )()
                },
                onClick = remember(name) {
                    {
                        // Pick this rank and close the menu
                        selectedRank.value = name
                        rankExpanded.value = false
                    }
                },
            )
        }
    }
}
