/*
 * Deletes one emergency contact through the API. On success it refetches the list through the
 * shared reload path instead of removing the item locally.
 */
package co.za.valretra.app.ui

import androidx.compose.runtime.MutableState

import co.za.valretra.app.api.ApiClient

// Removes the contact and reloads the list, or reports an error.
internal suspend fun deleteEmergencyContact(
    api: ApiClient,
    toDelete: EmergencyContact,
    state: AuthState,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    contacts: MutableState<List<EmergencyContact>>,
) {
    // Only the contact's id is sent, and its other fields play no part here.
    if (api.deleteMyEmergencyContact(toDelete.id)) {
        reloadEmergencyScreen(api, state, loading, error, contacts)
    } else {
        error.value = "Could not remove contact"
    }
}
