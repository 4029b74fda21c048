/*
 * Fetches the ranks for one discipline and maps them to pairs of rank code and display name. The
 * reply must be 2xx and carry "ok": true with a "ranks" array. Otherwise, or on any exception, the
 * result is empty.
 */
package co.za.valretra.app.api

import android.util.Log
import okhttp3.Request
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject

internal suspend fun ApiClient.fetchRanks(discipline: String): List<Pair<String, String>> =
        try {
            // Building through HttpUrl lets addQueryParameter encode the discipline. A base URL
            // that cannot be parsed returns an empty list from the whole function.
            val url = ("${ApiClient.BASE_URL}/valretra/api/ranks").toHttpUrlOrNull()
                ?: return emptyList()
            val httpUrl = url.newBuilder()
                .addQueryParameter("discipline", discipline)
                .build()
            val req = Request.Builder().url(httpUrl).build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@use emptyList<Pair<String, String>>()
                val raw = resp.body?.string() ?: return@use emptyList()
                val json = JSONObject(raw)
                if (!json.optBoolean("ok")) return@use emptyList<Pair<String, String>>()
                val arr = json.optJSONArray("ranks") ?: return@use emptyList<Pair<String, String>>()
                (0 until arr.length()).mapNotNull { i ->
                    val obj = arr.optJSONObject(i) ?: return@mapNotNull null
                    val code = obj.optString("code", "")
                    // Entries without a non-blank code are skipped, and a missing display name
                    // falls back to the code, so {"code":"A1"} gives "A1" to "A1".
                    if (code.isBlank()) null else code to obj.optString("display_name", code)
                }
            }
        } catch (e: Exception) {
            Log.w("FW-HTTP", "fetchRanks failed: ${e.javaClass.simpleName} — ${e.message}", e)
            emptyList()
        }
