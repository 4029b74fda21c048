package co.za.valretra.app.api

import android.util.Log
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

/**
 * Add an emergency contact to the signed-in member's list. Returns the server response JSON,
 * or null on an empty body, a non-2xx response or a network error.
 */
internal class AddMyEmergencyContactRequest(
    private val client: ApiClient,
    private val token: String,
    private val kind: String,
    private val name: String,
    private val number: String,
    private val notes: String?,
) {
    suspend operator fun invoke(): JSONObject? = try {
        val form = FormBody.Builder()
            .add("kind", kind)
            .add("name", name)
            .add("number", number)
        // Blank or null notes are left out of the form entirely rather than sent as an empty
        // field.
        if (!notes.isNullOrBlank()) form.add("notes", notes)
        val req = Request.Builder()
            .url(ApiClient.BASE_URL + "/valretra/api/me/emergency-contacts")
            .post(form.build())
            .header("X-CSRF-Token", token)
            .build()
        // A missing body returns null before the status is checked, so that case is not logged.
        client.http.newCall(req).execute().use { resp ->
            val bodyStr = resp.body?.string() ?: return@use null
            if (!resp.isSuccessful) {
                // Error bodies are logged with the status code so server messages stay visible.
                Log.w("FW-HTTP", "addMyEmergencyContact ${resp.code}: $bodyStr")
                return@use null
            }
            // Malformed JSON in a 2xx body throws here and is caught below, yielding null.
            JSONObject(bodyStr)
        }
    } catch (e: Exception) {
        Log.w("FW-HTTP", "addMyEmergencyContact failed: ${e.message}", e)
        null
    }
}
