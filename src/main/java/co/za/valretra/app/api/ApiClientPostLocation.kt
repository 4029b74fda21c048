/*
 * Posts one lat/lng point as JSON, with the given CSRF token, to a firm's locations endpoint on
 * the IO dispatcher. It returns true only for a successful response; any thrown error is logged
 * and yields false.
 */
package co.za.valretra.app.api

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun ApiClient.postLocation(
    lat: Double,
    lng: Double,
    firmId: String,
    token: String,
): Boolean = withContext(Dispatchers.IO) {
    try {
        val body = """{"lat":$lat,"lng":$lng}""".toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url("${ApiClient.BASE_URL}/valretra/firms/$firmId/locations")
            .post(body)
            .header("X-CSRF-Token", token)
            .build()
        // use closes the response so its connection is released.
        http.newCall(request).execute().use { response ->
            response.isSuccessful
        }
    } catch (e: Exception) {
        Log.w("FW-HTTP", "postLocation failed: ${e.javaClass.simpleName} — ${e.message}", e)
        false
    }
}
