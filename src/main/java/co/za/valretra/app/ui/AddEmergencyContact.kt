/*
 * Sends a new emergency contact to the API. When the call returns a result, it refreshes the
 * screen through the shared reload path.
 */
package co.za.valretra.app.ui

import androidx.compose.runtime.MutableState

import co.za.valretra.app.api.ApiClient

internal suspend fun addEmergencyContact(
    api: ApiClient,
    kind: String,
    name: String,
    number: String,
    notes: String?,
    state: AuthState,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    contacts: MutableState<List<EmergencyContact>>,
) {
    // A null response means the server rejected the contact.
    if (api.addMyEmergencyContact(kind, name, number, notes) != null) {
        reloadEmergencyScreen(api, state, loading, error, contacts)
    } else {
        // This branch only sets the message, so the loading flag and the shown list keep their
        // current values.
        error.value = "Could not add contact (number or name too long?)"
    }
}
