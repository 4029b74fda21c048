/*
 * Bundles the state a manual reload needs into a row-scope composable lambda, so a top bar can
 * show a refresh button. Pressing the button runs the shared reload with the same loading, error
 * and contacts holders that the add and delete helpers update.
 */
package co.za.valretra.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import co.za.valretra.app.api.ApiClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Top app bar action that reloads the emergency contacts.
private class EmergencyScreenTopBarAction(
    private val scope: CoroutineScope,
    private val api: ApiClient,
    private val state: AuthState,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val contacts: MutableState<List<EmergencyContact>>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        IconButton(
            onClick = {
                scope.launch {
                    // The click handler is not composable and cannot suspend, so the reload runs
                    // in a coroutine launched from the captured scope.
                    reloadEmergencyScreen(api, state, loading, error, contacts)
                }
            },
            content = { Icon(Icons.Filled.Refresh, contentDescription = "Refresh") },
        )
    }
}
