/*
 * Builds the civilian home screen from AuthState and sends every user action to AuthViewModel.
 * CivilianHomeScreen shows the member's name, firm and role and opens DisciplinePicker inline on
 * demand. When the member is a super admin, it also loads the disciplines into a tab row that sets
 * the view-as discipline. The page's discipline (the view-as one, or else the member's own) and
 * the active firm together decide whether the open-in-app button appears. CivilianPanicCard keeps
 * the draft message, end reason and picked targets in local state, and it switches between its
 * send form and its end form on whether a panic broadcast id is set.
 */
package co.za.valretra.app.ui

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import co.za.valretra.app.BuildConfig
import kotlinx.coroutines.launch

/** Targets of the civilian panic, keyed as [AuthViewModel.triggerCivilianPanic] sends them. */
private val PANIC_TARGETS = listOf(
    "police" to "Police",
    "cpf" to "CPF",
    "afriforum" to "Afriforum",
    "fire" to "Fire",
    "medical" to "Medical",
    "security" to "Security",
    "security_controlroom" to "Security Control Room",
    "nw" to "NW",
)

/** Opens the discipline's page for firm [orgId] inside the app. */
internal fun homeScreenOpenInApp(
    vm: AuthViewModel,
    baseUrl: String,
    disciplineCode: String,
    orgId: String,
) {
    // The discipline code follows the firm id in the path, so orgId "7" with code "police" gives
    // baseUrl + "/valretra/firms/7/police".
    val url = "$baseUrl/valretra/firms/$orgId/$disciplineCode"
    // The web screen's title shows the raw discipline code, not its display label.
    vm.navigate(Screen.Web(url, "ValreTra · $disciplineCode"))
}

/** The civilian build's hub: who is signed in, the panic, and a way to every other screen. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CivilianHomeScreen(state: AuthState, vm: AuthViewModel, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // While true, the role picker is drawn inline below the role button. DisciplinePicker's onDone
    // sets it back to false after a cancel or a successful save.
    var showPicker by remember { mutableStateOf(false) }
    // Stays empty until the super-admin discipline fetch returns, which keeps the tab row hidden
    // until then.
    var tabs by remember { mutableStateOf<List<DiscTab>>(emptyList()) }

    // Each toast is shown once; clearing it keeps a recomposition from showing it again.
    LaunchedEffect(state.toast) {
        state.toast?.let {
            Toast.makeText(ctx, it, Toast.LENGTH_LONG).show()
            vm.clearToast()
        }
    }
    // Keyed on the flag, so the fetch runs whenever super admin turns true. If the flag later
    // turns false, the tabs keep their last value but the row is hidden by the isSuperAdmin check
    // below.
    LaunchedEffect(state.isSuperAdmin) {
        if (state.isSuperAdmin) {
            // Each (code, label) pair from the view model becomes one DiscTab.
            tabs = vm.fetchDisciplines().map { (code, label) -> DiscTab(code, label) }
        }
    }

    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Falls back to the email when the full name is null.
        Text("Hi, ${state.fullName ?: state.email}", style = MaterialTheme.typography.headlineSmall)
        Text(state.activeFirmName ?: "No firm", color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Only the non-null parts are joined. Discipline "police" with no rank shows "police", and
        // both null give an empty string, which then shows the fallback text.
        val role = listOfNotNull(state.disciplineCode, state.rankDisplayName).joinToString(" · ")
        Text(role.ifEmpty { "No role set" }, style = MaterialTheme.typography.bodySmall)
        // The button's content comes from HomeScreenRoleButtonContent(state), invoked with the
        // button's RowScope as its receiver.
        OutlinedButton(onClick = { showPicker = true }) { HomeScreenRoleButtonContent(state)(this) }
        if (showPicker) DisciplinePicker(state, vm, onDone = { showPicker = false })

        // The discipline the page shows: the one a super admin views as, else the member's own.
        val discipline = state.viewAsDiscipline ?: state.disciplineCode
        if (state.isSuperAdmin && tabs.isNotEmpty()) {
            // A discipline that is null or not among the tabs gives index -1. That is raised to 0,
            // so the first tab shows as selected.
            val selected = tabs.indexOfFirst { it.code == discipline }.coerceAtLeast(0)
            ScrollableTabRow(selectedTabIndex = selected) {
                // Tapping a tab only asks the view model to view as that code. The highlight
                // follows whatever viewAsDiscipline holds in the next state.
                tabs.forEachIndexed { idx, tab ->
                    Tab(
                        selected = idx == selected,
                        onClick = { vm.setViewAs(tab.code) },
                        icon = { SuperAdminTabIconContent(tab, idx, selected)() },
                        text = { SuperAdminTabLabelContent(tab, idx, selected)() },
                    )
                }
            }
        }

        // Copied into a local so the null check below smart-casts it for use inside the click
        // lambda.
        val firmId = state.activeFirmId
        if (discipline != null && firmId != null) {
            // Shown only when both a discipline and an active firm are known.
            OutlinedButton(
                onClick = { HomeScreenOpenInAppRef(vm, BuildConfig.BASE_URL)(discipline, firmId) },
            ) { Text("Open $discipline in app") }
        }

        CivilianPanicCard(state, vm)

        // A flow row, so every entry stays on screen however narrow it is.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each label is paired with the screen that navigate receives, so adding a pair here
            // adds a button.
            val entries = listOf(
                "Profile" to Screen.Profile,
                "Emergency contacts" to Screen.Emergency,
                "Firm panic" to Screen.Panic,
                "Active panics" to Screen.ActivePanics,
                "Patrol shift" to Screen.Shift,
                "Switch firm" to Screen.GroupSwitch,
                "Voice assistant" to Screen.VoiceAssistant,
            )
            for ((label, screen) in entries) {
                Button(onClick = { vm.navigate(screen) }) { Text(label) }
            }
        }
    }
}

/** The civilian panic: a message and targets to send it with, or, while it is live, its end. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CivilianPanicCard(state: AuthState, vm: AuthViewModel) {
    // The context is passed to fetchPanicLocation when the panic is sent.
    val ctx = LocalContext.current
    // The draft fields are held with remember, so they survive recomposition but reset when the
    // card leaves the composition, for example after navigating away.
    var message by remember { mutableStateOf("") }
    var reason by remember { mutableStateOf("") }
    // Holds the PANIC_TARGETS keys the member has ticked. An empty set sends an empty targets
    // list.
    var picked by remember { mutableStateOf(setOf<String>()) }
    Card(
        colors = CardDefaults.cardColors(containerColor = Color(0xFF450A0A)),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A non-null broadcast id means this member's panic is live, so the card offers only
            // the end form.
            if (state.activePanicBroadcastId != null) {
                Text(
                    "🚨 Your panic is live",
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium,
                )
                OutlinedTextField(
                    value = reason,
                    onValueChange = { reason = it },
                    label = { Text("Reason for ending") },
                    modifier = Modifier.fillMaxWidth(),
                )
                // The reason is passed as typed, even when blank. The button is disabled only
                // while a request is loading.
                Button(
                    onClick = { vm.endCivilianPanic(reason) },
                    enabled = !state.loading,
                ) { Text("End panic") }
            } else {
                OutlinedTextField(
                    value = message,
                    onValueChange = { message = it },
                    label = { Text("Message (optional)") },
                    modifier = Modifier.fillMaxWidth(),
                )
                Text(
                    "Send to (none picked = all responders)",
                    color = Color.White,
                    style = MaterialTheme.typography.bodySmall,
                )
                // A flow row wraps the eight chips onto further lines on narrow screens.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    for ((key, label) in PANIC_TARGETS) {
                        FilterChip(
                            selected = key in picked,
                            onClick = {
                                picked = if (key in picked) picked - key else picked + key
                            },
                            label = { Text(label) },
                        )
                    }
                }
                Button(
                    onClick = {
                        // The panic goes out once the one-shot fix arrives, or at once without one.
                        fetchPanicLocation(ctx) { lat, lng, _ ->
                            val targets = PANIC_TARGETS.map { it.first }.filter { it in picked }
                            // Latitude and longitude are passed on as fetchPanicLocation gives
                            // them. Its third value is ignored.
                            vm.triggerCivilianPanic(lat, lng, message, targets)
                        }
                    },
                    enabled = !state.loading,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFDC2626),
                        contentColor = Color.White,
                    ),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("SEND PANIC") }
            }
            // Any error from the state shows under whichever form is current.
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}

/** Picks a discipline, then one of its ranks, and saves both as the member's role. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DisciplinePicker(state: AuthState, vm: AuthViewModel, onDone: () -> Unit) {
    // Scope for the save, because setDiscipline suspends.
    val scope = rememberCoroutineScope()
    // Disciplines as (code, label) pairs, empty until the first fetch returns.
    var disciplines by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    // Starts at the member's current discipline. Picking one from the menu changes it and reloads
    // the ranks.
    var discipline by remember { mutableStateOf(state.disciplineCode) }
    var discExpanded by remember { mutableStateOf(false) }
    // The ranks, the selected rank and the rank menu flag are kept as MutableState objects rather
    // than delegated. This lets the objects themselves be handed to DisciplinePickerRankField.
    val ranks = remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    // An empty string stands for no rank picked.
    val selectedRank = remember { mutableStateOf(state.rankCode.orEmpty()) }
    val rankExpanded = remember { mutableStateOf(false) }

    // Keyed on Unit, so the list loads once for as long as the picker stays composed.
    LaunchedEffect(Unit) { disciplines = vm.fetchDisciplines() }
    // A new discipline loads its ranks; a rank it doesn't have is cleared.
    LaunchedEffect(discipline) {
        // A null discipline skips the fetch and leaves the rank list empty.
        ranks.value = if (discipline == null) emptyList() else vm.fetchRanks(discipline)
        // The member's rank survives only if the new discipline's list has that code. With an
        // empty list, any picked rank is cleared.
        if (ranks.value.none { it.first == selectedRank.value }) selectedRank.value = ""
    }

    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Your role", style = MaterialTheme.typography.titleMedium)
            ExposedDropdownMenuBox(
                expanded = discExpanded,
                onExpandedChange = { discExpanded = it },
            ) {
                // Shows the discipline's label once the list has loaded, its code until then.
                val label = disciplines.firstOrNull { it.first == discipline }?.second
                // Read-only, because the field only anchors the menu and its edits are ignored.
                OutlinedTextField(
                    value = label ?: discipline.orEmpty(),
                    onValueChange = {},
                    readOnly = true,
                    label = { Text("Discipline") },
                    trailingIcon = {
                        ExposedDropdownMenuDefaults.TrailingIcon(expanded = discExpanded)
                    },
                    modifier = Modifier
                        .menuAnchor()
                        .fillMaxWidth(),
                )
                // Lists every loaded discipline. Picking one sets discipline, which starts the
                // rank effect above.
                ExposedDropdownMenu(
                    expanded = discExpanded,
                    onDismissRequest = { discExpanded = false },
                ) {
                    for ((code, label) in disciplines) {
                        DropdownMenuItem(
                            text = { Text(label) },
                            onClick = {
                                discipline = code
                                discExpanded = false
                            },
                        )
                    }
                }
            }
            ExposedDropdownMenuBox(
                expanded = rankExpanded.value,
                onExpandedChange = { rankExpanded.value = it },
            ) {
                // Null when no rank is picked or the code is not in the list, which shows as an
                // empty field.
                val rankLabel = ranks.value.firstOrNull { it.first == selectedRank.value }?.second
                // DisciplinePickerRankField returns content that is invoked with this menu box's
                // scope as its receiver.
                DisciplinePickerRankField(
                    rankLabel = rankLabel.orEmpty(),
                    rankExpanded = rankExpanded,
                    ranks = ranks,
                    selectedRank = selectedRank,
                )(this)
            }
            Row {
                // Cancel closes the picker without saving, and the picker's local choices are
                // dropped once it leaves composition.
                TextButton(onClick = onDone) { Text("Cancel") }
                // No rank picked is saved as no rank.
                TextButton(
                    onClick = {
                        scope.launch {
                            val rank = selectedRank.value.ifEmpty { null }
                            // onDone runs only when setDiscipline reports success. On failure the
                            // picker stays open with the choices kept.
                            if (vm.setDiscipline(discipline, rank)) onDone()
                        }
                    },
                    enabled = discipline != null,
                ) { Text("Save") }
            }
        }
    }
}
