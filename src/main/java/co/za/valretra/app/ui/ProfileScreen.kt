/*
 * Two back-titled screens that read AuthState and call AuthViewModel. ProfileScreen shows the
 * member's details, with a dash for each missing value, plus a sign-out button. GroupSwitchScreen
 * lists state.userFirms as cards, and tapping a card calls switchActiveFirm with that firm's id.
 */
package co.za.valretra.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import co.za.valretra.app.R

/** The signed-in member's details, and sign-out. */
@Composable
fun ProfileScreen(state: AuthState, vm: AuthViewModel, modifier: Modifier = Modifier) {
    Column(modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        BackTitleRow("Profile") { vm.navigate(Screen.Home) }
        // Each nullable field falls back to an em dash. The email is shown as it is, because its
        // type is not nullable.
        Text(state.fullName ?: "—", style = MaterialTheme.typography.titleMedium)
        Text(state.email)
        Text("Firm: ${state.activeFirmName ?: "—"}")
        Text("Discipline: ${state.disciplineCode ?: "—"}")
        Text("Rank: ${state.rankDisplayName ?: "—"}")
        // Sign-out goes only through logout, and this screen does no navigation of its own.
        Button(
            onClick = { vm.logout() },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.logout)) }
    }
}

/** The member's firms; tapping one makes it the active firm. */
@Composable
fun GroupSwitchScreen(state: AuthState, vm: AuthViewModel, modifier: Modifier = Modifier) {
    Column(modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        BackTitleRow("Switch firm") { vm.navigate(Screen.Home) }
        // An empty firm list leaves only the title row.
        for (firm in state.userFirms) {
            ElevatedCard(
                Modifier
                    .fillMaxWidth()
                    .clickable { vm.switchActiveFirm(firm.id) },
            ) {
                Column(Modifier.padding(16.dp)) {
                    // A tick marks the firm that is active now.
                    val mark = if (firm.id == state.activeFirmId) "✓ " else ""
                    Text(mark + firm.name, style = MaterialTheme.typography.titleMedium)
                    // The role line is left out when roleKey is null.
                    firm.roleKey?.let {
                        Text("Role: $it", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}
