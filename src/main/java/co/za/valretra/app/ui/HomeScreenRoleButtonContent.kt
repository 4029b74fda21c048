/*
 * Fills a role button's row with a badge icon, a 6 dp gap and a label.
 */
package co.za.valretra.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class HomeScreenRoleButtonContent(
    private val state: AuthState,
) {
    @Composable
    operator fun invoke(
        scope: RowScope,
    ) {
        // contentDescription is null, so accessibility services treat the icon as decorative and
        // announce only the label text.
        Icon(
            imageVector = Icons.Filled.Badge,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(6.dp))
        // The label depends only on whether a discipline code is set: null gives "Set role", and
        // any non-null code gives "Change role".
        Text(
            text = if (state.disciplineCode == null) "Set role" else "Change role",
        )
    }
}
