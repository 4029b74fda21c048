package co.za.valretra.app.api

import androidx.datastore.preferences.core.edit

/**
 * Only the stored cookies are removed; the emergency-contacts cache is kept.
 */
suspend fun ApiClient.logout() {
    appContext.dataStore.edit { preferences ->
        preferences.remove(COOKIES_KEY)
    }
}
