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
        // Each pair is (code, display name). Picking a rank stores the code in selectedRank, and
        // the menu shows only the display name. An empty list opens an empty menu.
        for ((code: String, displayName: String) in ranks.value) {
            // The click lambda is remembered with the code as its key, so it is rebuilt only when
            // the rank at this position changes.
            DropdownMenuItem(
                text = {
                    DisciplinePickerRankItemContent(
                        rankName = displayName
                    )()
                },
                onClick = remember(code) {
                    {
                        // Pick this rank and close the menu
                        selectedRank.value = code
                        rankExpanded.value = false
                    }
                },
            )
        }
    }
}
