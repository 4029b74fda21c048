/*
 * Draws a Home icon button that asks the given AuthViewModel to navigate to Screen.Home, and
 * topBarNavigationIcon builds and invokes it in one call.
 */
package co.za.valretra.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

private class HomeNavigationIcon(
    private val model: AuthViewModel,
) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = { model.navigate(Screen.Home) },
        ) {
            // The content description gives screen readers a label for the icon.
            Icon(Icons.Filled.Home, contentDescription = "Home")
        }
    }
}

/** The top bar's navigation icon: back to Home. */
@Composable
internal fun topBarNavigationIcon(vm: AuthViewModel) = HomeNavigationIcon(vm)()
