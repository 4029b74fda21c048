/*
 * Serializes each cookie to its Set-Cookie style string and stores them under COOKIES_KEY.
 */
package co.za.valretra.app.api

import androidx.datastore.preferences.core.MutablePreferences
import okhttp3.Cookie

internal class CookieJarSavePreferencesAction(private val cookies: List<Cookie>) {
    suspend operator fun invoke(prefs: MutablePreferences) {
        // Duplicate strings collapse in the set.
        prefs[COOKIES_KEY] = cookies.map { it.toString() }.toSet()
    }
}
