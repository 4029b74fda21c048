/*
 * Wraps the server's HTTP API in suspend functions. Each one runs a blocking OkHttp call on the IO
 * dispatcher and turns the response into a Boolean, a list of pairs, a JSONObject or a
 * LoginResult. Most failures come back as false, null or an empty list instead of an exception.
 * One OkHttpClient built on the cookie jar carries the session, and a CSRF token cached in
 * csrfToken is fetched lazily by requireCsrf and cleared after login steps, failed form posts and
 * logout. Login calls go through executeForm and generic writes through postFormPairs, and
 * installCookiesForWebView copies the jar into the system CookieManager so WebViews share the
 * session.
 */
package co.za.valretra.app.api

import android.content.Context
import android.util.Log
import android.webkit.CookieManager
import androidx.datastore.preferences.core.edit
import co.za.valretra.app.BuildConfig
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject

/**
 * Thin OkHttp wrapper around the ValreTra HTTP API.
 */
class ApiClient(internal val appContext: Context) {

    /** DataStore-backed, so every ApiClient shares the session and it survives a restart. */
    internal val cookieJar = ApiCookieJar(this)

    /**
     * Redirects are not followed, so a 3xx response comes back as-is and counts as a failure
     * everywhere, because isSuccessful covers only 200 to 299. BASIC logging writes request and
     * response lines to logcat under the FW-HTTP tag, without headers or bodies.
     */
    internal val http: OkHttpClient = OkHttpClient.Builder()
        .cookieJar(cookieJar)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .addInterceptor(HttpLoggingInterceptor { msg -> Log.i("FW-HTTP", msg) }.apply {
            level = HttpLoggingInterceptor.Level.BASIC
        })
        .build()

    @Volatile private var csrfToken: String = ""

    // ── CSRF ──────────────────────────────────────────────────────────────────

    private suspend fun requireCsrf(): String {
        // The result of fetchCsrf is ignored here; a failed fetch leaves csrfToken empty, the
        // caller proceeds with an empty token, and the next call tries the fetch again.
        if (csrfToken.isEmpty()) fetchCsrf()
        return csrfToken
    }

    /**
     * Stores the token only when the response is 2xx with a body. A non-2xx status, a missing body
     * or an exception (a JSON parse error included) returns an empty string and leaves the cache
     * unchanged.
     */
    private suspend fun fetchCsrf(): String = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder().url("$BASE_URL/valretra/api/csrf-token").build()
            http.newCall(req).execute().use { resp ->
                if (resp.isSuccessful) {
                    resp.body?.string()?.let {
                        // optString falls back to an empty string when the key is missing, which
                        // caches nothing usable, so the next requireCsrf fetches again.
                        val token = JSONObject(it).optString("csrfToken", "")
                        csrfToken = token
                        return@withContext token
                    }
                }
            }
        } catch (e: Exception) {
            Log.w("FW-HTTP", "fetchCsrf failed: ${e.javaClass.simpleName} — ${e.message}", e)
        }
        ""
    }

    // ── Health ────────────────────────────────────────────────────────────────

    suspend fun health(): Boolean = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder().url("$BASE_URL/valretra/health").build()
            http.newCall(req).execute().use { it.isSuccessful }
        } catch (_: Exception) { false }
    }

    // ── Auth ──────────────────────────────────────────────────────────────────

    /** Password login. On [LoginResult.NeedsOtp] the caller continues with [verifyOtp]. */
    suspend fun loginPassword(email: String, password: String): LoginResult {
        // The token goes only into the _csrf form field here, because executeForm adds no
        // X-CSRF-Token header, unlike the write calls further down.
        val csrf = requireCsrf()
        val body = FormBody.Builder()
            .add("email", email)
            .add("password", password)
            .add("_csrf", csrf)
            .build()
        return executeForm("$BASE_URL/valretra/auth/login", body).also {
            // Only these two results clear the cached token, so the next call fetches a fresh one.
            // An Error result keeps the token for another attempt.
            if (it is LoginResult.Authenticated || it is LoginResult.NeedsOtp) csrfToken = ""
        }
    }

    /** Email magic login. */
    suspend fun loginMagic(email: String): LoginResult {
        val csrf = requireCsrf()
        val body = FormBody.Builder()
            .add("email", email)
            .add("magic", "1")
            .add("_csrf", csrf)
            .build()
        return executeForm("$BASE_URL/valretra/auth/login", body).also {
            if (it is LoginResult.Authenticated || it is LoginResult.NeedsOtp) csrfToken = ""
        }
    }

    /** Verifies a one-time code for [email]. */
    suspend fun verifyOtp(email: String, code: String): LoginResult {
        val csrf = requireCsrf()
        val body = FormBody.Builder()
            .add("email", email)
            .add("code", code)
            .add("_csrf", csrf)
            .build()
        return executeForm("$BASE_URL/valretra/auth/verify", body).also {
            if (it is LoginResult.Authenticated || it is LoginResult.NeedsOtp) csrfToken = ""
        }
    }

    /** Cancels an active civilian panic. Returns true on success. */
    suspend fun endCivilianPanic(reason: String?): Boolean {
        // The token is fetched before switching dispatchers; requireCsrf moves to IO itself.
        // Unlike postFormPairs, a failure here is not retried with a fresh token.
        val csrf = requireCsrf()
        return withContext(Dispatchers.IO) {
            try {
                // Sends end_photo_count as 0 together with one empty photos part and one empty
                // videos part, each with an empty filename and no media type.
                val body = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("end_reason", reason.orEmpty())
                    .addFormDataPart("end_photo_count", "0")
                    .addFormDataPart("photos", "", RequestBody.create(null, ""))
                    .addFormDataPart("videos", "", RequestBody.create(null, ""))
                    .build()
                val req = Request.Builder()
                    .url("$BASE_URL/valretra/api/civilian/panic/end")
                    .header("X-CSRF-Token", csrf)
                    .post(body)
                    .build()
                http.newCall(req).execute().use { resp -> resp.isSuccessful }
            } catch (_: Exception) { false }
        }
    }

    /**
     * Returns (code, display name) pairs. Elements that are not objects or have a blank code are
     * dropped, and a missing display_name falls back to the code, so {"code":"A1"} becomes ("A1",
     * "A1").
     */
    suspend fun fetchDisciplines(): List<Pair<String, String>> = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url("$BASE_URL/valretra/api/disciplines")
                .build()
            http.newCall(req).execute().use { resp ->
                val body = if (resp.isSuccessful) resp.body?.string() else null
                if (body == null) return@withContext emptyList()
                val json = JSONObject(body)
                // optBoolean returns false when the key is missing, so a body without ok set to
                // true gives an empty list just like an HTTP error.
                if (!json.optBoolean("ok")) return@withContext emptyList()
                val arr = json.optJSONArray("disciplines") ?: return@withContext emptyList()
                (0 until arr.length()).mapNotNull { i ->
                    val obj = arr.optJSONObject(i) ?: return@mapNotNull null
                    val code = obj.optString("code", "")
                    if (code.isBlank()) null else code to obj.optString("display_name", code)
                }
            }
        } catch (e: Exception) {
            Log.w("FW-HTTP", "fetchDisciplines failed: ${e.javaClass.simpleName} — ${e.message}", e)
            emptyList()
        }
    }

    /** Ranks available for [discipline] as (code, display name) pairs. */
    suspend fun fetchRanks(discipline: String?): List<Pair<String, String>> = withContext(Dispatchers.IO) {
        try {
            // toHttpUrlOrNull gives null if BASE_URL is not a valid http or https URL, which ends
            // in an empty list. A null discipline still adds the parameter name, without a value.
            val url = "$BASE_URL/valretra/api/ranks".toHttpUrlOrNull()
                ?.newBuilder()
                ?.addQueryParameter("discipline", discipline)
                ?.build() ?: return@withContext emptyList()
            val req = Request.Builder().url(url).build()
            http.newCall(req).execute().use { resp ->
                val body = if (resp.isSuccessful) resp.body?.string() else null
                if (body == null) return@withContext emptyList()
                val json = JSONObject(body)
                if (!json.optBoolean("ok")) return@withContext emptyList()
                val arr = json.optJSONArray("ranks") ?: return@withContext emptyList()
                (0 until arr.length()).mapNotNull { i ->
                    val obj = arr.optJSONObject(i) ?: return@mapNotNull null
                    val code = obj.optString("code", "")
                    if (code.isBlank()) null else code to obj.optString("display_name", code)
                }
            }
        } catch (_: Exception) { emptyList() }
    }

    /** Updates the user's discipline and rank; a null rank is sent as an empty value. */
    suspend fun setDiscipline(disciplineCode: String?, rankCode: String?): Boolean {
        // Both codes are sent even when null, as empty values, and the post goes through
        // postFormPairs, so it gets the one CSRF retry.
        val fields = mutableListOf("discipline_code" to disciplineCode.orEmpty())
        fields += "rank_code" to (rankCode ?: "")
        return postFormPairs("/valretra/api/me/discipline", fields)
    }

    /**
     * Same result as fetchMeJson; it only delegates.
     */
    suspend fun fetchMe(): JSONObject? = fetchMeJson()

    /** GET /api/me as raw JSON; null on any error. */
    suspend fun fetchMeJson(): JSONObject? = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder().url("$BASE_URL/valretra/api/me").build()
            http.newCall(req).execute().use { resp ->
                val body = if (resp.isSuccessful) resp.body?.string() else null
                // A 2xx body that is not a JSON object makes the constructor throw, which the
                // catch below logs and turns into null.
                if (body == null) null else JSONObject(body)
            }
        } catch (e: Exception) {
            Log.w("FW-HTTP", "fetchMeJson failed: ${e.javaClass.simpleName} — ${e.message}", e)
            null
        }
    }

    /** Dispatches assigned to the user for [firmId]; empty list on any error. */
    suspend fun fetchMyDispatches(firmId: String): List<JSONObject> = withContext(Dispatchers.IO) {
        try {
            val url = "$BASE_URL/valretra/api/dispatch/my".toHttpUrlOrNull()
                ?.newBuilder()
                ?.addQueryParameter("firm", firmId)
                ?.build() ?: return@withContext emptyList()
            val req = Request.Builder().url(url).build()
            http.newCall(req).execute().use { resp ->
                val body = if (resp.isSuccessful) resp.body?.string() else null
                if (body == null) return@withContext emptyList()
                // Unlike the discipline and rank fetches, no ok flag is checked; a 2xx body
                // without a dispatches array gives an empty list, and non-object elements are
                // dropped.
                val arr = JSONObject(body).optJSONArray("dispatches") ?: return@withContext emptyList()
                (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            }
        } catch (_: Exception) { emptyList() }
    }

    /**
     * Reads only the panics array of the endpoint that fetchActivePanicsAndEnded also reads.
     */
    suspend fun fetchActivePanics(): List<JSONObject> = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder().url("$BASE_URL/valretra/api/me/active-panics").build()
            http.newCall(req).execute().use { resp ->
                val body = if (resp.isSuccessful) resp.body?.string() else null
                if (body == null) return@withContext emptyList()
                val arr = JSONObject(body).optJSONArray("panics") ?: return@withContext emptyList()
                (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            }
        } catch (e: Exception) {
            Log.w("FW-HTTP", "fetchActivePanics failed: ${e.message}")
            emptyList()
        }
    }

    /** Active panics paired with recently ended ones, from a single request. */
    suspend fun fetchActivePanicsAndEnded(): Pair<List<JSONObject>, List<JSONObject>> = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder().url("$BASE_URL/valretra/api/me/active-panics").build()
            http.newCall(req).execute().use { resp ->
                val body = if (resp.isSuccessful) resp.body?.string() else null
                // A non-2xx status gives two empty lists. Below, a missing panics or recentlyEnded
                // array empties only its own half of the pair.
                if (body == null) return@withContext Pair(emptyList<JSONObject>(), emptyList<JSONObject>())
                val json = JSONObject(body)
                val panics = json.optJSONArray("panics")
                val ended = json.optJSONArray("recentlyEnded")
                val active: List<JSONObject> =
                    if (panics == null) emptyList() else (0 until panics.length()).mapNotNull { panics.optJSONObject(it) }
                val recent: List<JSONObject> =
                    if (ended == null) emptyList() else (0 until ended.length()).mapNotNull { ended.optJSONObject(it) }
                Pair(active, recent)
            }
        } catch (e: Exception) {
            Log.w("FW-HTTP", "fetchActivePanicsAndEnded failed: ${e.message}")
            Pair(emptyList(), emptyList())
        }
    }

    /** Emergency contacts configured for [firmId] as raw JSON; null on any error. */
    suspend fun fetchEmergencyContacts(firmId: String): JSONObject? = withContext(Dispatchers.IO) {
        try {
            val url = "$BASE_URL/valretra/api/emergency-contacts".toHttpUrlOrNull()
                ?.newBuilder()
                ?.addQueryParameter("firm", firmId)
                ?.build() ?: return@withContext null
            val req = Request.Builder().url(url).build()
            http.newCall(req).execute().use { resp ->
                val body = if (resp.isSuccessful) resp.body?.string() else null
                // A blank body gives null directly instead of going through a JSON parse error.
                if (body.isNullOrBlank()) null else JSONObject(body)
            }
        } catch (_: Exception) { null }
    }

    /** Catch-all `POST <path>` with arbitrary form fields. */
    suspend fun postForm(path: String, fields: Map<String, String>): Boolean =
        postFormPairs(path, fields.map { it.key to it.value })

    /**
     * POSTs the ordered [fields] to [path]. On failure retries once with a freshly
     * fetched CSRF token.
     */
    suspend fun postFormPairs(path: String, fields: List<Pair<String, String>>): Boolean {
        // Any failure triggers the retry below, a non-2xx status or an exception alike, so the
        // same form can reach the server twice.
        val csrf = requireCsrf()
        val first = doPostFormOnce(path, fields, csrf)
        if (first) return true

        // Drop the cached token and retry once with a fresh one.
        csrfToken = ""
        // If the fresh fetch fails, the retry is sent with an empty token.
        return doPostFormOnce(path, fields, requireCsrf())
    }

    /** x-www-form-urlencoded POST of [fields] with [token] as CSRF token. True on 2xx. */
    private suspend fun doPostFormOnce(path: String, fields: List<Pair<String, String>>, token: String): Boolean =
        withContext(Dispatchers.IO) {
            try {
                val form = FormBody.Builder()
                // The caller's fields keep their order, and _csrf is appended after them. If
                // fields already holds a _csrf key, both values are sent.
                fields.forEach { (key, value) -> form.add(key, value) }
                form.add("_csrf", token)
                // The token goes both in the form body and in the X-CSRF-Token header.
                val req = Request.Builder()
                    .url("$BASE_URL$path")
                    .header("X-CSRF-Token", token)
                    .post(form.build())
                    .build()
                http.newCall(req).execute().use { it.isSuccessful }
            } catch (e: Exception) {
                Log.w("FW-HTTP", "postForm $path failed: ${e.message}", e)
                false
            }
        }

    /**
     * Lists the caller's saved emergency contacts. Optional [lat]/[lng] are sent as
     * query parameters. Null on any error.
     */
    suspend fun listMyEmergencyContacts(lat: Double? = null, lng: Double? = null): JSONObject? =
        withContext(Dispatchers.IO) {
            try {
                val url = "$BASE_URL/valretra/api/me/emergency-contacts".toHttpUrlOrNull()
                    ?.newBuilder()
                    ?.apply {
                        // Double.toString formats the coordinates, so -26.2 is sent as "-26.2" and
                        // a very small value such as 0.00001 as "1.0E-5".
                        if (lat != null) addQueryParameter("lat", lat.toString())
                        if (lng != null) addQueryParameter("lng", lng.toString())
                    }
                    ?.build() ?: return@withContext null
                val req = Request.Builder().url(url).build()
                http.newCall(req).execute().use { resp ->
                    val body = if (resp.isSuccessful) resp.body?.string() else null
                    if (body.isNullOrBlank()) null else JSONObject(body)
                }
            } catch (_: Exception) { null }
        }

    /** Adds an emergency contact; returns the server's JSON on success, else null. */
    suspend fun addMyEmergencyContact(kind: String, name: String, number: String, notes: String?): JSONObject? {
        // The token is fetched before switching to IO. There is no retry, and a null notes value
        // is sent as an empty field.
        val csrf = requireCsrf()
        return withContext(Dispatchers.IO) {
            try {
                val body = FormBody.Builder()
                    .add("contact_type", kind)
                    .add("contact_name", name)
                    .add("contact_number", number)
                    .add("notes", notes.orEmpty())
                    .add("_csrf", csrf)
                    .build()
                val req = Request.Builder()
                    .url("$BASE_URL/valretra/api/me/emergency-contacts")
                    .header("X-CSRF-Token", csrf)
                    .post(body)
                    .build()
                http.newCall(req).execute().use { resp ->
                    val bodyStr = if (resp.isSuccessful) resp.body?.string() else null
                    // Returns null for a non-2xx status or an empty body, even if the contact was
                    // stored.
                    if (bodyStr.isNullOrBlank()) null else JSONObject(bodyStr)
                }
            } catch (_: Exception) { null }
        }
    }

    /** Deletes the emergency contact with [id]. True on success. */
    suspend fun deleteMyEmergencyContact(id: String): Boolean {
        val csrf = requireCsrf()
        return withContext(Dispatchers.IO) {
            try {
                // addPathSegment percent-encodes the id as a single segment, so an id of "a/b" is
                // sent as "a%2Fb" under the emergency-contacts path.
                val url = "$BASE_URL/valretra/api/me/emergency-contacts".toHttpUrlOrNull()
                    ?.newBuilder()
                    ?.addPathSegment(id)
                    ?.build() ?: return@withContext false
                val req = Request.Builder()
                    .url(url)
                    .header("X-CSRF-Token", csrf)
                    .delete()
                    .build()
                http.newCall(req).execute().use { it.isSuccessful }
            } catch (_: Exception) { false }
        }
    }

    /** Reports the device location for [firmId]. True on success. */
    suspend fun postLocation(firmId: String, lat: Double, lng: Double): Boolean {
        // Like addMyEmergencyContact, this makes a single attempt with no retry on a stale token.
        val csrf = requireCsrf()
        return withContext(Dispatchers.IO) {
            try {
                val body = FormBody.Builder()
                    .add("firm", firmId)
                    .add("lat", lat.toString())
                    .add("lng", lng.toString())
                    .add("_csrf", csrf)
                    .build()
                val req = Request.Builder()
                    .url("$BASE_URL/valretra/api/me/location")
                    .header("X-CSRF-Token", csrf)
                    .post(body)
                    .build()
                http.newCall(req).execute().use { it.isSuccessful }
            } catch (_: Exception) { false }
        }
    }

    /** POSTs a form and maps the response to a [LoginResult]. */
    private suspend fun executeForm(url: String, body: RequestBody): LoginResult = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder().url(url).post(body).build()
            http.newCall(req).execute().use { resp ->
                val bodyStr = resp.body?.string().orEmpty()
                if (resp.isSuccessful) {
                    // `requiresMfa: true` in the body means a second factor is needed.
                    val requiresMfa = try {
                        // On a 2xx response, a body that is not JSON, or has no requiresMfa key,
                        // counts as Authenticated.
                        JSONObject(bodyStr).optBoolean("requiresMfa", false)
                    } catch (_: Exception) { false }
                    if (requiresMfa) LoginResult.NeedsOtp else LoginResult.Authenticated
                } else {
                    // Prefer the server's `error` or `message` field, else fall back to the status.
                    val serverError = if (bodyStr.isBlank()) null else try {
                        val obj = JSONObject(bodyStr)
                        // For example, a 401 with {"error":"Bad password"} gives Error("Bad
                        // password"), and a 500 with an empty body gives Error("Failed (HTTP
                        // 500)"). Blank values are skipped by takeIf, so a blank error falls
                        // through to message.
                        obj.optString("error").takeIf { it.isNotBlank() }
                            ?: obj.optString("message").takeIf { it.isNotBlank() }
                    } catch (_: Exception) { null }
                    LoginResult.Error(serverError ?: "Failed (HTTP ${resp.code})")
                }
            }
        } catch (e: Exception) {
            Log.w("FW-HTTP", "executeForm failed url=$url: ${e.javaClass.simpleName} — ${e.message}", e)
            // A null exception message becomes "Network error", so Error always carries a
            // non-null text.
            LoginResult.Error(e.message ?: "Network error")
        }
    }

    // ── Cookie bridging for WebView ───────────────────────────────────────────

    /**
     * Copies the cookies held for the ValreTra path into the system
     * [CookieManager] so WebViews share the session. Never throws; returns false
     * on failure.
     */
    fun installCookiesForWebView(): Boolean {
        return try {
            // The jar is asked for cookies as if for a request to the /valretra/ URL; the result
            // is not checked against host here.
            val host = "$BASE_URL/valretra/".toHttpUrlOrNull() ?: return false
            val cm = CookieManager.getInstance()
            cm.setAcceptCookie(true)
            // Reusing the jar's loader keeps only the cookies matching the ValreTra path.
            val cookies = cookieJar.loadForRequest(host)
            cookies.forEach { c ->
                val attrs = mutableListOf("${c.name}=${c.value}")
                attrs += "Path=${c.path}"
                if (c.secure) attrs += "Secure"
                if (c.httpOnly) attrs += "HttpOnly"
                // Cookies are set against the base URL rather than the /valretra/ path used to
                // load them. The Path attribute still limits where they apply.
                cm.setCookie("$BASE_URL", attrs.joinToString("; "))
            }
            // flush writes the cookies to persistent storage right away, before a WebView loads.
            cm.flush()
            Log.i("FW-HTTP", "installCookiesForWebView bridged ${cookies.size} cookies: " +
                cookies.joinToString { it.name })
            true
        } catch (e: Exception) {
            Log.w("FW-HTTP", "installCookiesForWebView failed: ${e.message}", e)
            false
        }
    }

    // ── Logout ────────────────────────────────────────────────────────────────

    /** Server-side session invalidate + in-memory, DataStore and WebView cookie clear. */
    suspend fun logout() {
        // The token is fetched only to send with the logout form. The LoginResult is ignored, so
        // the local clearing below runs whatever the server answers.
        val csrf = requireCsrf()
        val body = FormBody.Builder().add("_csrf", csrf).build()
        executeForm("$BASE_URL/valretra/auth/logout", body)
        csrfToken = ""
        // This client's own jar is emptied too, or it would keep sending the session.
        synchronized(cookieJar) { cookieJar.cookies.clear() }
        // edit with clear removes every key in that preferences store, not only the session data.
        appContext.dataStore.edit { it.clear() }
        try {
            // Also clear the WebView-visible cookies so a later WebView doesn't reuse the stale session.
            CookieManager.getInstance().apply {
                // Removes every cookie the WebView holds, not only this server's; the null
                // callback means completion is not awaited. Errors are swallowed so logout still
                // returns.
                removeAllCookies(null)
                flush()
            }
        } catch (_: Exception) { }
    }

    /**
     * Every request URL is built as BASE_URL followed by a path starting with a slash, so a value
     * ending in a slash produces a doubled slash.
     */
    companion object {
        /** Base URL of the ValreTra server: the one setting, [BuildConfig.BASE_URL]. */
        val BASE_URL = BuildConfig.BASE_URL
    }
}
