/*
 * Shows a scrollable list of emergency contacts fetched for the member's last known location,
 * split into the member's own rows, which can be deleted, and provided rows, each grouped under
 * kind headings in KIND_ORDER order. EmergencyScreen owns the contacts, loading and error
 * MutableStates and hands the holders themselves to reloadEmergencyScreen, which fills them from
 * the JSON response, or from built-in defaults when the response is null. Tapping a row opens a
 * confirm dialog that fires ACTION_DIAL. The delete and add dialogs launch coroutines that receive
 * the same three holders, and AddContactDialog trims its input before returning it through onSave.
 */
package co.za.valretra.app.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import co.za.valretra.app.api.ApiClient
// The extension, not the member of the same name: it keeps the last good list for offline use.
import co.za.valretra.app.api.listMyEmergencyContacts as listMyEmergencyContactsOrCached
import kotlinx.coroutines.launch

/**
 * Ordered + labelled kind sections.
 */
private val KIND_ORDER = listOf("police", "medical", "fire", "security", "other")
/**
 * Keys match KIND_ORDER. A kind missing here is shown by KindLabel with its first letter
 * capitalised, and by the dropdown as the raw string.
 */
private val KIND_LABELS: Map<String, String> = mapOf(
    "police" to "Police",
    "medical" to "Medical",
    "fire" to "Fire",
    "security" to "Security",
    "other" to "Other",
)

/** Accent colour for a contact kind; unknown kinds get a neutral grey. */
private fun colorFor(kind: String): Color = when (kind) {
    "police" -> Color(0xFF1E40AF)
    "fire" -> Color(0xFFD97706)
    "medical" -> Color(0xFFB91C1C)
    "security" -> Color(0xFF15803D)
    else -> Color(0xFF52525B)
}

/**
 * Renders the merged global + firm + user-personal contact list,
 * grouped by `kind`, with tap-to-dial via an `ACTION_DIAL` intent.
 * User-owned rows ("Your contacts") can be removed with a delete
 * button, and new ones are added through the Add Contact FAB.
 *
 * On load we call [ApiClient.listMyEmergencyContacts]. If the network
 * call fails we fall back to the last list loaded, else to a tiny
 * hard-coded global directory.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EmergencyScreen(
    state: AuthState,
    vm: AuthViewModel,
    modifier: Modifier = Modifier,
) {
    // The context is used both to build ApiClient and to start the dialer activity from the call
    // dialog.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Built from the application context, and remembered so that recomposition reuses one
    // ApiClient instead of creating a new one each frame.
    val api = remember { ApiClient(ctx.applicationContext) }

    // The contact waiting for dial confirmation. Null means the call dialog is hidden.
    var pending by remember { mutableStateOf<EmergencyContact?>(null) }
    // These stay as plain MutableState holders, not delegated vars, so the holders can be passed
    // to the top-level suspend helpers that write through them. The `by` reads below only read.
    val contactsState = remember { mutableStateOf<List<EmergencyContact>>(emptyList()) }
    val loadingState = remember { mutableStateOf(true) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val contacts by contactsState
    val loading by loadingState
    val error by errorState
    // Whether AddContactDialog is shown. Because the dialog leaves composition when this is false,
    // its fields start over on each open.
    var showAdd by remember { mutableStateOf(false) }
    // The personal contact waiting for delete confirmation. Null hides the remove dialog.
    var deleting by remember { mutableStateOf<EmergencyContact?>(null) }

    // A local wrapper that binds the remembered holders, so LaunchedEffect and the Refresh button
    // run the same load.
    suspend fun reload() = reloadEmergencyScreen(
        api = api,
        state = state,
        loadingState = loadingState,
        errorState = errorState,
        contactsState = contactsState,
    )

    // Keyed on activeFirmId, so it loads on first composition and again when the firm changes,
    // cancelling a load still running under the old key. A change in lastLat or lastLng alone does
    // not trigger a reload.
    LaunchedEffect(state.activeFirmId) {
        reload()
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    topBarNavigationIcon(vm)
                },
                actions = {
                    IconButton(onClick = { scope.launch { reload() } }) {
                        // The Refresh load runs on the composition-bound scope, so it is cancelled
                        // if the screen leaves composition.
                        Icon(Icons.Filled.Refresh, contentDescription = "Refresh")
                    }
                },
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                text = { Text("Add contact") },
                icon = { Icon(Icons.Filled.Add, contentDescription = "Add contact") },
                onClick = { showAdd = true },
            )
        },
    ) { inner ->
        Column(
            modifier = Modifier
                .padding(inner)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            // Spells out that tapping opens the dialer and does not call, matching the ACTION_DIAL
            // confirm dialog below.
            Text(
                "Tap any number to open the dialer pre-filled. Tap the + button to add your own " +
                        "contacts (your security control room, medical aid line, etc.) and tag them by type.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(12.dp))

            // Returning from the Column lambda skips the error card and all lists while loading.
            // The FAB and dialogs sit outside the Column, so they still compose. Because each
            // reload sets loading to true first, every refresh briefly replaces the list with the
            // spinner.
            if (loading) {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                return@Column
            }

            // The error card appears above the lists, not instead of them. After a failed load it
            // shows together with the default rows that reloadEmergencyScreen adds.
            error?.let {
                Card(
                    colors = CardDefaults.cardColors(
                        containerColor = Color(0xFF7F1D1D),
                    ),
                ) {
                    Text(
                        it,
                        modifier = Modifier.padding(12.dp),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Spacer(Modifier.height(8.dp))
            }

            // "Your contacts" — personal rows w/ delete affordance.
            val personal = contacts.filter { it.source == EmergencyContact.Source.PERSONAL }
            // Only PERSONAL rows get this section and a delete button. FIRM and GLOBAL rows both
            // fall into the provided section below.
            if (personal.isNotEmpty()) {
                SectionHeader("Your contacts", Color(0xFF9333EA))
                // The loop runs over KIND_ORDER, not over the rows, which fixes the heading order.
                // A row whose kind is not in KIND_ORDER, for example "towing", is not rendered in
                // either section.
                for (kind in KIND_ORDER) {
                    val rows = personal.filter { it.kind == kind }
                    if (rows.isEmpty()) continue
                    KindLabel(kind)
                    for (c in rows) {
                        // Tapping only stages the contact in pending. Dialing waits for the
                        // confirm dialog.
                        ContactCard(
                            contact = c,
                            onTap = { pending = c },
                            onDelete = { deleting = c },
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
            }

            // "Provided contacts" — firm + global.
            val provided = contacts.filter { it.source != EmergencyContact.Source.PERSONAL }
            // This section is built the same way as the personal one, but with no delete callback.
            if (provided.isNotEmpty()) {
                SectionHeader("Provided contacts", Color(0xFF2563EB))
                for (kind in KIND_ORDER) {
                    val rows = provided.filter { it.kind == kind }
                    if (rows.isEmpty()) continue
                    KindLabel(kind)
                    for (c in rows) {
                        // Passing null for onDelete makes ContactCard omit the remove button.
                        ContactCard(
                            contact = c,
                            onTap = { pending = c },
                            onDelete = null,
                        )
                    }
                }
            }

            // Shown only when both lists are empty. For example, a non-null response with an empty
            // or missing contacts array produces this message with no error card.
            if (personal.isEmpty() && provided.isEmpty()) {
                Spacer(Modifier.height(16.dp))
                Text("No contacts yet. Tap the + button to add one.", style = MaterialTheme.typography.bodyMedium)
            }

            // The bottom space lets the last card scroll clear of the floating Add button.
            Spacer(Modifier.height(80.dp)) // FAB headroom
        }
    }

    // ACTION_DIAL only opens the dialer with the number filled in, so no call-phone permission is
    // needed. The number goes into the tel: URI exactly as it was stored.
    pending?.let { c ->
        AlertDialog(
            onDismissRequest = { pending = null },
            title = { Text("Call ${c.name}?") },
            text = { Text("The dialer will open with ${c.number} pre-filled. Press the green call button to actually place the call.") },
            confirmButton = {
                TextButton(onClick = {
                    val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${c.number}"))
                    ctx.startActivity(intent)
                    pending = null
                }) { Text("Open dialer") }
            },
            dismissButton = {
                TextButton(onClick = { pending = null }) { Text("Cancel") }
            },
        )
    }

    // Clearing deleting before launching closes the dialog at once. The delete helper then gets
    // the state holders, so it can drive the spinner, the error and the list.
    deleting?.let { c ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text("Remove ${c.name}?") },
            text = { Text("This contact will be removed from your list.") },
            confirmButton = {
                TextButton(onClick = {
                    deleting = null
                    scope.launch {
                        deleteEmergencyContact(
                            api = api,
                            toDelete = c,
                            state = state,
                            loading = loadingState,
                            error = errorState,
                            contacts = contactsState,
                        )
                    }
                }) { Text("Remove") }
            },
            dismissButton = {
                TextButton(onClick = { deleting = null }) { Text("Cancel") }
            },
        )
    }

    // showAdd is set to false before the save coroutine starts, so the dialog closes at once and
    // its field state is discarded.
    if (showAdd) {
        AddContactDialog(
            onCancel = { showAdd = false },
            onSave = { kind, name, number, notes ->
                showAdd = false
                scope.launch {
                    addEmergencyContact(
                        api = api,
                        kind = kind,
                        name = name,
                        number = number,
                        notes = notes,
                        state = state,
                        loading = loadingState,
                        error = errorState,
                        contacts = contactsState,
                    )
                }
            },
        )
    }
}

@Composable
private fun SectionHeader(title: String, color: Color) {
    // A coloured title with a full-width divider beneath it. It separates the personal and
    // provided groups.
    Row(
        modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            title,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            color = color,
        )
    }
    HorizontalDivider()
}

@Composable
private fun KindLabel(kind: String) {
    // Unknown kinds fall back to a capitalised raw string, so "towing" becomes "Towing". colorFor
    // gives them the neutral accent.
    val label = KIND_LABELS[kind]
        ?: kind.replaceFirstChar { it.uppercase() }
    Text(
        label,
        style = MaterialTheme.typography.titleSmall,
        color = colorFor(kind),
        modifier = Modifier.padding(top = 8.dp, bottom = 2.dp),
    )
}

@Composable
private fun ContactCard(
    contact: EmergencyContact,
    onTap: () -> Unit,
    onDelete: (() -> Unit)?,
) {
    // The whole card is the tap target, so tapping anywhere except the delete button stages a
    // call.
    ElevatedCard(
        onClick = onTap,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Filled.Phone,
                contentDescription = null,
                tint = colorFor(contact.kind),
                modifier = Modifier.size(28.dp),
            )
            Spacer(Modifier.width(12.dp))
            // The weight lets the text column take the spare width and pushes the delete button to
            // the end of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(contact.name, style = MaterialTheme.typography.titleMedium)
                Text(contact.number, style = MaterialTheme.typography.bodyLarge)
                // Null or whitespace-only notes produce no third line, so the card height differs
                // between rows.
                contact.notes?.takeIf { it.isNotBlank() }?.let { notes ->
                    Text(
                        notes,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // A card gets the remove button only when a callback is given, which in this file
            // happens only for personal rows.
            if (onDelete != null) {
                IconButton(onClick = onDelete) {
                    Text("✕")
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AddContactDialog(
    onCancel: () -> Unit,
    onSave: (kind: String, name: String, number: String, notes: String?) -> Unit,
) {
    // The dialog opens with "security" as its kind, with blank fields. These states are remembered
    // only while the dialog is composed.
    var kind by remember { mutableStateOf("security") }
    var name by remember { mutableStateOf("") }
    var number by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }
    val kindExpanded = remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text("Add a contact") },
        text = {
            Column(modifier = Modifier.fillMaxWidth()) {
                // Each expand-change event flips the flag. Picking an item or dismissing the menu
                // sets it back to false.
                ExposedDropdownMenuBox(
                    expanded = kindExpanded.value,
                    onExpandedChange = { kindExpanded.value = !kindExpanded.value },
                ) {
                    // The field is read-only with an ignored onValueChange, so the menu is the
                    // only way to change kind. menuAnchor positions the dropdown under this field.
                    OutlinedTextField(
                        value = KIND_LABELS[kind] ?: kind,
                        onValueChange = {},
                        readOnly = true,
                        label = { Text("Type") },
                        trailingIcon = {
                            ExposedDropdownMenuDefaults.TrailingIcon(expanded = kindExpanded.value)
                        },
                        modifier = Modifier
                            .menuAnchor()
                            .fillMaxWidth(),
                    )
                    ExposedDropdownMenu(
                        expanded = kindExpanded.value,
                        onDismissRequest = { kindExpanded.value = false },
                    ) {
                        for (k in KIND_ORDER) {
                            DropdownMenuItem(
                                text = { Text(KIND_LABELS[k] ?: k) },
                                onClick = {
                                    kind = k
                                    kindExpanded.value = false
                                },
                            )
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it.take(80) },
                    label = { Text("Name (e.g. ER24)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = number,
                    onValueChange = { number = it.take(32) },
                    label = { Text("Phone number") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = notes,
                    onValueChange = { notes = it.take(200) },
                    label = { Text("Notes (optional)") },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 2,
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val cleanNotes = notes.trim().ifEmpty { null }
                    onSave(kind, name.trim(), number.trim(), cleanNotes)
                },
                enabled = name.isNotBlank() && number.isNotBlank(),
            ) { Text("Save") }
        },
        dismissButton = {
            TextButton(onClick = onCancel) { Text("Cancel") }
        },
    )
}

/**
 * Loads the member's contacts into the screen's states; the screen's reload, add, delete and
 * Refresh all run through here.
 */
internal suspend fun reloadEmergencyScreen(
    api: ApiClient,
    state: AuthState,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    contactsState: MutableState<List<EmergencyContact>>,
) {
    // These delegated vars write through the caller's holders, so each assignment recomposes
    // EmergencyScreen.
    var loading by loadingState
    var error by errorState
    var contacts by contactsState
    // The load sets loading and clears any old error before the request, so the spinner covers the
    // whole wait.
    loading = true
    error = null
    // The member's last stored coordinates from AuthState are passed along with the request.
    val resp = api.listMyEmergencyContactsOrCached(state.lastLat, state.lastLng)
    val out = mutableListOf<EmergencyContact>()
    // optJSONArray gives null when the key is missing or is not an array. In that case the list
    // stays empty, with no error set, unless the response itself is null.
    val arr = resp?.optJSONArray("contacts")
    if (arr != null) {
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // A missing source defaults to "global", and any unrecognised value also maps to
            // GLOBAL, so such rows land in the provided section.
            val src = when (o.optString("source", "global")) {
                "personal" -> EmergencyContact.Source.PERSONAL
                "firm" -> EmergencyContact.Source.FIRM
                else -> EmergencyContact.Source.GLOBAL
            }
            out.add(
                EmergencyContact(
                    id = o.optString("id"),
                    kind = o.optString("kind"),
                    name = o.optString("name"),
                    number = o.optString("number"),
                    notes = if (o.isNull("notes")) null else o.optString("notes"),
                    source = src,
                )
            )
        }
    }
    // Only a null response brings in the defaults. A non-null response whose contacts array is
    // empty yields an empty list and no error.
    if (resp == null) {
        // Fallback so the screen isn't blank when offline / API
        // unreachable.
        error = "Could not load contacts (offline?) — showing hard-coded defaults."
        out.add(EmergencyContact("default-police", "police", "Police (SAPS)", "10111", "Universal SAPS dispatch", EmergencyContact.Source.GLOBAL))
        out.add(EmergencyContact("default-gpem", "medical", "South African Emergency", "112", null, EmergencyContact.Source.GLOBAL))
        out.add(EmergencyContact("default-er24", "medical", "ER24", "084124", null, EmergencyContact.Source.GLOBAL))
        out.add(EmergencyContact("default-net", "medical", "Netcare 911", "082911", null, EmergencyContact.Source.GLOBAL))
    }
    // The list is replaced as a whole before loading is cleared, so the first frame without the
    // spinner already shows the new rows.
    contacts = out
    loading = false
}
