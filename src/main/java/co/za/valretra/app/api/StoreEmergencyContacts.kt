/*
 * Writes the given string as the cached emergency contacts, replacing any earlier value, inside a
 * preferences edit.
 */
package co.za.valretra.app.api

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.storeEmergencyContacts(fresh: String) {
    this[EMERGENCY_CACHE_KEY] = fresh
}
