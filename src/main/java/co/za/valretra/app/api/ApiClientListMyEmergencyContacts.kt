/*
 * Fetches the emergency-contacts JSON on the IO dispatcher. It caches each response that holds a
 * contacts array; otherwise it returns the last cached payload, or null if there is none.
 * Coordinates are sent only when both are finite.
 */
package co.za.valretra.app.api

import android.util.Log
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

suspend fun ApiClient.listMyEmergencyContacts(lat: Double?, lng: Double?): JSONObject? = withContext(Dispatchers.IO) {
    val body = try {
        var url = "${ApiClient.BASE_URL}/valretra/api/me/emergency-contacts"
        if (lat != null && lng != null && !lat.isInfinite() && !lat.isNaN() && !lng.isInfinite() && !lng.isNaN()) {
            url += "?lat=$lat&lng=$lng"
        }
        val request = Request.Builder().url(url).build()
        http.newCall(request).execute().use { if (it.isSuccessful) it.body?.string() else null }
    } catch (e: Exception) {
        Log.w("FW-HTTP", "listMyEmergencyContacts failed: ${e.message}", e)
        null
    }
    if (body != null) {
        val obj = try { JSONObject(body) } catch (e: Exception) { null }
        // Only a body with a contacts array replaces the cache, so an error object never
        // overwrites the last good list. A failed cache write still returns the fresh result.
        if (obj != null && obj.optJSONArray("contacts") != null) {
            try { appContext.dataStore.edit { it[EMERGENCY_CACHE_KEY] = body } } catch (e: Exception) {}
            return@withContext obj
        }
    }
    // Fall back to cached payload.
    val cached = try { appContext.dataStore.data.first()[EMERGENCY_CACHE_KEY] } catch (e: Exception) { null }
    cached?.let { try { JSONObject(it) } catch (e: Exception) { null } }
}
