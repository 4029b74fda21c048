/*
 * Fetches one firm's emergency contacts as a parsed JSON object. It returns null when the status
 * is not 2xx, the body is absent or the call throws.
 */
package co.za.valretra.app.api

import android.util.Log
import okhttp3.Request
import org.json.JSONObject

internal suspend fun ApiClient.fetchEmergencyContacts(firmId: String): JSONObject? =
        try {
            val req = Request.Builder()
                .url("${ApiClient.BASE_URL}/valretra/api/emergency-contacts?firm_id=$firmId")
                .build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@use null
                val raw = resp.body?.string() ?: return@use null
                // Invalid JSON throws here and falls into the catch, so it also gives null.
                JSONObject(raw)
            }
        } catch (e: Exception) {
            Log.w("FW-HTTP", "fetchEmergencyContacts failed: ${e.javaClass.simpleName} — ${e.message}", e)
            null
        }
