package co.za.valretra.app.api

import androidx.datastore.preferences.core.edit

/**
 * Only the cookies, in memory and stored, are removed; the emergency-contacts cache is kept.
 */
suspend fun ApiClient.logout() {
    synchronized(cookieJar) { cookieJar.cookies.clear() }
    appContext.dataStore.edit { preferences ->
        preferences.remove(COOKIES_KEY)
    }
}
