/*
 * Posts a prepared form body to a given URL and turns the response into a LoginResult without
 * reading the body. A redirect decides success, and a plain 200 is taken as rejected credentials.
 * Any exception becomes an Error carrying the exception's class and up to 120 characters of its
 * message.
 */
package co.za.valretra.app.api

import android.util.Log
import okhttp3.Request
import okhttp3.RequestBody

internal suspend fun ApiClient.executeForm(url: String, body: RequestBody): LoginResult =
        try {
            val req = Request.Builder().url(url).post(body).build()
            http.newCall(req).execute().use { resp ->
                val location = resp.header("Location") ?: ""
                // The login outcome is read from where the server redirects to
                when {
                    // The checks run in order, so a Location containing both "verify" and
                    // "dashboard" yields NeedsOtp.
                    resp.code in 300..399 && location.contains("verify") -> LoginResult.NeedsOtp
                    resp.code in 300..399 && location.contains("dashboard") -> LoginResult.Authenticated
                    resp.code == 200 -> LoginResult.Error("Invalid email or password")
                    resp.code in 300..399 -> LoginResult.Error("Unexpected redirect: $location")
                    else -> LoginResult.Error("HTTP ${resp.code}")
                }
            }
        } catch (e: Exception) {
            Log.w("FW-HTTP", "executeForm $url failed: ${e.javaClass.simpleName} — ${e.message?.take(120) ?: "no message"}", e)
            LoginResult.Error("${e.javaClass.simpleName}: ${e.message?.take(120) ?: "no message"}")
        }
