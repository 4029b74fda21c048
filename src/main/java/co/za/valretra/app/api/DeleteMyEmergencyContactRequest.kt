package co.za.valretra.app.api

import android.util.Log
import okhttp3.Request

/**
 * Delete one of the signed-in member's emergency contacts. Returns true on a 2xx response.
 */
internal class DeleteMyEmergencyContactRequest(
    private val client: ApiClient,
    private val token: String,
    private val id: String,
) {
    suspend operator fun invoke(): Boolean = try {
        val req = Request.Builder()
            .url(ApiClient.BASE_URL + "/valretra/api/me/emergency-contacts/$id")
            .delete()
            .header("X-CSRF-Token", token)
            .build()
        // Only the status matters; use closes the response without reading its body.
        client.http.newCall(req).execute().use { it.isSuccessful }
    } catch (e: Exception) {
        // Network or URL errors are reported as false, the same as a rejected delete.
        Log.w("FW-HTTP", "deleteMyEmergencyContact failed: ${e.message}", e)
        false
    }
}
