/*
 * Posts name/value form pairs with a CSRF token header to a path under the base URL, reporting
 * success as a Boolean.
 */
package co.za.valretra.app.api

import android.util.Log
import okhttp3.FormBody
import okhttp3.Request

internal class DoPostFormOnceRequest(
    private val client: ApiClient,
    private val token: String,
    private val path: String,
    private val fields: List<Pair<String, String>>,
) {
    suspend operator fun invoke(): Boolean = try {
        // Pairs are added in list order, and repeated names are all sent.
        val form = FormBody.Builder().apply { fields.forEach { add(it.first, it.second) } }.build()
        val req = Request.Builder()
            .url(ApiClient.BASE_URL + path)
            .post(form)
            .header("X-CSRF-Token", token)
            .header("Accept", "application/json")
            .build()
        // Statuses 200 through 399 count as success, so redirects pass too.
        client.http.newCall(req).execute().use { r ->
            val ok = r.code in 200..399
            if (!ok) Log.w("FW-HTTP", "postFormPairs $path HTTP ${r.code}")
            ok
        }
    } catch (e: Exception) {
        Log.w("FW-HTTP", "postFormPairs $path failed: ${e.javaClass.simpleName} — ${e.message}", e)
        // Any exception yields false instead of propagating.
        false
    }
}
