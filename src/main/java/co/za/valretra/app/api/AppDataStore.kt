package co.za.valretra.app.api

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

/** The app's one preferences store: the session cookies and the last emergency-contacts payload. */
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "valretra")

internal val COOKIES_KEY = stringSetPreferencesKey("cookies")
internal val EMERGENCY_CACHE_KEY = stringPreferencesKey("emergency_contacts_cache")
