/*
 * Fetches a firm's dispatches/mine list and returns the JSON objects from the response's
 * "dispatches" array, in array order. A bad status, a missing body or array, or any exception
 * gives an empty list, so a failure looks the same as having no dispatches.
 */
package co.za.valretra.app.api

import android.util.Log
import okhttp3.Request
import org.json.JSONObject

internal suspend fun ApiClient.fetchMyDispatches(firmId: String): List<JSONObject> =
        try {
            val req = Request.Builder()
                .url("${ApiClient.BASE_URL}/valretra/firms/$firmId/dispatches/mine")
                .build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@use emptyList()
                val raw = resp.body?.string() ?: return@use emptyList()
                val arr = JSONObject(raw).optJSONArray("dispatches") ?: return@use emptyList()
                (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            }
        } catch (e: Exception) {
            Log.w("FW-HTTP", "fetchMyDispatches failed: ${e.message}")
            emptyList()
        }
