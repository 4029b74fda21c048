/*
 * Posts a request to end a civilian panic, with an optional reason and a CSRF token header. It
 * returns true on a 2xx or 3xx reply and false on any other code or a thrown exception.
 */
package co.za.valretra.app.api

import android.util.Log
import okhttp3.FormBody
import okhttp3.Request

internal suspend fun ApiClient.endCivilianPanic(reason: String?, token: String): Boolean =
        try {
            val form = FormBody.Builder()
            // A null or blank reason sends an empty form, and longer reasons are cut to 500
            // characters.
            if (!reason.isNullOrBlank()) form.add("reason", reason.take(500))
            val req = Request.Builder()
                .url("${ApiClient.BASE_URL}/valretra/api/civilian/panic/end")
                .post(form.build())
                .header("X-CSRF-Token", token)
                .header("Accept", "application/json")
                .build()
            http.newCall(req).execute().use { it.code in 200..399 }
        } catch (e: Exception) {
            Log.w("FW-HTTP", "endCivilianPanic failed: ${e.javaClass.simpleName} — ${e.message}", e)
            false
        }
