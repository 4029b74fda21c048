/*
 * Writes the whole in-memory cookie list of an ApiCookieJar into DataStore in a single edit
 * transaction.
 */
package co.za.valretra.app.api

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit

internal class CookieJarSaveFromResponseAction(
    private val client: ApiClient,
    private val cookieJar: ApiCookieJar,
) {
    /**
     * Returns the preferences as saved by that edit.
     */
    suspend operator fun invoke(): Preferences =
        client.appContext.dataStore.edit { prefs ->
            CookieJarSavePreferencesAction(cookieJar.cookies).invoke(prefs)
        }
}
