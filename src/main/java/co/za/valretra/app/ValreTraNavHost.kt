/*
 * Roots the UI: takes the AuthViewModel from the nearest ViewModelStoreOwner and hands its
 * collected state, with the model, to AppRoot inside a Box that carries the caller's modifier.
 */
package co.za.valretra.app

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import co.za.valretra.app.ui.AppRoot
import co.za.valretra.app.ui.AuthViewModel

/** The start: one [AuthViewModel] for the activity, its state shown by [AppRoot]. */
@Composable
fun ValreTraNavHost(modifier: Modifier = Modifier) {
    val model: AuthViewModel = viewModel()
    // Collects only while the lifecycle is at least STARTED, so updates pause in the background.
    val state by model.state.collectAsStateWithLifecycle()
    Box(modifier) { AppRoot(state, model) }
}
