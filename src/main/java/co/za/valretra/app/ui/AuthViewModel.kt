/*
 * Holds one AuthState flow that drives the screen shown, sign-in, the user's firms and role, panic
 * alerts and shifts. Most public actions first write a loading or error flag at once, then launch
 * a coroutine on viewModelScope that calls ApiClient and writes a new copy of the state from the
 * result. The init check, loginPassword and verifyOtp reach Home and then call loadMe, which fills
 * in the profile, firm, discipline, rank, shift and super-admin fields from the /me payload.
 * Firm-scoped actions read activeFirmId, set by loadMe or switchActiveFirm, and do nothing while
 * it is null.
 */
package co.za.valretra.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import co.za.valretra.app.api.ApiClient
import co.za.valretra.app.api.LoginResult
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class AuthViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Built from the application context, which lives as long as this ViewModel's AndroidViewModel
     * base.
     */
    private val api = ApiClient(app.applicationContext)

    /**
     * Starts from AuthState() defaults; the init block replaces it once the session check returns.
     */
    private val _state = MutableStateFlow(AuthState())
    val state: StateFlow<AuthState> = _state.asStateFlow()

    init {
        // Restores an existing session: Home needs both "ok" true and a "user" object; a null
        // response or anything else goes to Login. On success /me is fetched a second time by
        // loadMe.
        viewModelScope.launch {
            val me = api.fetchMeJson()
            if (me != null && me.optBoolean("ok") && me.optJSONObject("user") != null) {
                val user      = me.getJSONObject("user")
                val email     = user.optString("email")
                _state.value  = AuthState(screen = Screen.Home, email = email)
                loadMe()
            } else {
                _state.value  = AuthState(screen = Screen.Login)
            }
        }
    }

    // ─── Auth ─────────────────────────────────────────────────────────────

    fun loginPassword(email: String, password: String) {
        // The raw email is kept in state for display, while the trimmed form is what goes to the
        // server.
        _state.value = _state.value.copy(loading = true, error = null, email = email)
        viewModelScope.launch {
            // NeedsOtp moves to the code screen carrying the email; Error keeps the current screen
            // and clears loading so the form can be retried.
            when (val result = api.loginPassword(email.trim(), password)) {
                is LoginResult.Authenticated -> {
                    // A fresh AuthState drops any old error and firm data until loadMe refills
                    // them.
                    _state.value = AuthState(screen = Screen.Home, email = email)
                    loadMe()
                }
                is LoginResult.NeedsOtp  -> _state.value = AuthState(screen = Screen.VerifyOtp(email), email = email)
                is LoginResult.Error     -> _state.value = _state.value.copy(loading = false, error = result.message)
            }
        }
    }

    fun loginMagic(email: String) {
        _state.value = _state.value.copy(loading = true, error = null, email = email)
        viewModelScope.launch {
            // Both NeedsOtp and Authenticated lead to the code screen, so this path never calls
            // loadMe; the user still has to enter a code.
            when (val result = api.loginMagic(email.trim())) {
                is LoginResult.NeedsOtp      -> _state.value = AuthState(screen = Screen.VerifyOtp(email), email = email)
                is LoginResult.Authenticated -> _state.value = AuthState(screen = Screen.VerifyOtp(email), email = email)
                is LoginResult.Error         -> _state.value = _state.value.copy(loading = false, error = result.message)
            }
        }
    }

    fun verifyOtp(email: String, code: String) {
        _state.value = _state.value.copy(loading = true, error = null)
        viewModelScope.launch {
            // A NeedsOtp answer here counts as a rejected code and shows a fixed message instead
            // of a server message.
            when (val result = api.verifyOtp(email.trim(), code.trim())) {
                is LoginResult.Authenticated -> {
                    _state.value = AuthState(screen = Screen.Home, email = email)
                    loadMe()
                }
                is LoginResult.NeedsOtp -> _state.value = _state.value.copy(loading = false, error = "Code not accepted")
                is LoginResult.Error    -> _state.value = _state.value.copy(loading = false, error = result.message)
            }
        }
    }

    fun logout() {
        viewModelScope.launch {
            // The result of api.logout is not checked; state is reset to a fresh AuthState on
            // Login once it returns, so every other field goes back to its default.
            api.logout()
            _state.value = AuthState(screen = Screen.Login)
        }
    }

    fun navigate(screen: Screen) {
        // loading is left as it was.
        _state.value = _state.value.copy(screen = screen, error = null)
    }

    // ─── Super admin: view-as ──────────────────────────────────────────────────

    /** Super admins can view the app as a given discipline. */
    fun setViewAs(disciplineCode: String?) {
        // Non-super-admins are ignored silently; passing null clears the view-as discipline.
        // isSuperAdmin is only set by loadMe, so calls before it finishes are dropped.
        if (!_state.value.isSuperAdmin) return
        _state.value = _state.value.copy(viewAsDiscipline = disciplineCode)
    }

    // ─── Discipline + rank ────────────────────────────────────────────────

    /** Returns a list of (code, display_name) pairs for all available disciplines. */
    suspend fun fetchDisciplines(): List<Pair<String, String>> = api.fetchDisciplines()

    /** Returns a list of (code, display_name) pairs for ranks within the given discipline. */
    suspend fun fetchRanks(discipline: String?): List<Pair<String, String>> =
        api.fetchRanks(discipline)

    /**
     * Saves the picked discipline + rank to the server, then refreshes the /me state.
     * Returns true on success.
     */
    suspend fun setDiscipline(disciplineCode: String?, rankCode: String?): Boolean {
        // Runs in the caller's coroutine, so the caller waits for the save and gets its result.
        _state.value = _state.value.copy(loading = true, error = null)
        val ok = api.setDiscipline(disciplineCode, rankCode)
        if (ok) {
            _state.value = _state.value.copy(loading = false, error = null, toast = "Role updated")
            loadMe() // refreshes disciplineCode + rankDisplayName
        } else {
            _state.value = _state.value.copy(loading = false, error = "Could not update role — try again")
        }
        // loadMe is launched separately, so true is returned before the refreshed discipline and
        // rank arrive in state.
        return ok
    }

    // ─── Load /me ─────────────────────────────────────────────────────────

    private fun loadMe() {
        viewModelScope.launch {
            // A null /me response leaves the state untouched, including any flags set by the
            // caller.
            val data = api.fetchMeJson() ?: return@launch
            val user = data.optJSONObject("user")
            val rank = user?.optJSONObject("rank")
            val arr  = data.optJSONArray("firms")
            val shift = data.optJSONObject("active_shift")

            val firms = mutableListOf<FirmRef>()
            if (arr != null) {
                // A blank "role" becomes a null roleKey.
                for (i in 0 until arr.length()) {
                    val f = arr.getJSONObject(i)
                    firms += FirmRef(
                        id      = f.optString("id"),
                        name    = f.optString("name"),
                        roleKey = f.optString("role").takeIf { it.isNotBlank() },
                    )
                }
            }

            // Keep the current active firm while it is still listed; fall back to the first firm.
            val activeId = _state.value.activeFirmId?.takeIf { id -> firms.any { it.id == id } }
                ?: firms.firstOrNull()?.id
            // Example: active firm "b" with firms [a, b] stays "b"; with firms [a, c] it falls
            // back to "a"; with no firms both id and name end up null.
            val activeRef = firms.firstOrNull { it.id == activeId }
            val activeName = activeRef?.name ?: firms.firstOrNull()?.name

            // Discipline and rank come from the user object of the /me payload
            val disciplineCode  = user?.optString("discipline_code", "")?.takeIf { it.isNotBlank() }
            val rankCode        = user?.optString("rank_code", "")?.takeIf { it.isNotBlank() }
            val rankDisplayName = rank?.optString("display_name", "")?.takeIf { it.isNotBlank() }
            // A missing flag counts as not super admin.
            val isSA            = data.optBoolean("is_super_admin", false)

            // Copying keeps the current screen, loading, error and toast; a missing active_shift
            // object sets activeShift to null.
            _state.value = _state.value.copy(
                fullName         = user?.optString("full_name")?.takeIf { it.isNotBlank() },
                activeFirmId     = activeId,
                activeFirmName   = activeName,
                activeShift      = shift?.optString("started_at"),
                userFirms        = firms,
                disciplineCode   = disciplineCode,
                rankCode         = rankCode,
                rankDisplayName  = rankDisplayName,
                isSuperAdmin     = isSA,
            )
        }
    }

    // ─── Firm switch ──────────────────────────────────────────────────────

    /** Switches the active firm locally and returns to the home screen. */
    fun switchActiveFirm(firmId: String) {
        // Only firms already loaded by loadMe can be chosen; an unknown id is ignored, and no
        // server call is made.
        val firm = _state.value.userFirms.firstOrNull { it.id == firmId } ?: return
        _state.value = _state.value.copy(
            activeFirmId   = firm.id,
            activeFirmName = firm.name,
            screen         = Screen.Home,
            toast          = "Switched to ${firm.name}",
        )
    }

    // ─── Civilian panic ───────────────────────────────────────────────────

    /**
     * Trigger a civilian panic with GPS coords plus optional scope + message.
     * [scope] is a list of broadcast keys (e.g. "police","cpf","fire").
     * Empty/null means "send to all."
     */
    fun triggerCivilianPanic(lat: Double?, lng: Double?, message: String? = null, scope: List<String>? = null) {
        // The coordinates are stored even when null, which overwrites any earlier fix.
        _state.value = _state.value.copy(loading = true, error = null, lastLat = lat, lastLng = lng)
        viewModelScope.launch {
            val params = mutableListOf<Pair<String,String>>()
            if (lat != null) params += "lat" to lat.toString()
            if (lng != null) params += "lng" to lng.toString()
            if (!message.isNullOrBlank()) params += "message" to message
            // Each scope key becomes its own "scope[]" pair, e.g. ["police", "fire"] sends
            // scope[]=police and scope[]=fire; a null or empty list sends no scope pairs.
            scope?.forEach { s -> params += "scope[]" to s }
            val ok = api.postFormPairs("/valretra/api/civilian/panic", params)
            // Example: ["police", "security_controlroom"] gives "Police, Security Control Room".
            // The label is only used in the success toast.
            val scopeLabel = if (scope.isNullOrEmpty()) "all responders" else scope.joinToString(", ") { humanScope(it) }
            // On success activePanicBroadcastId holds the literal marker "active" rather than an
            // id from the server; on failure it is set to null.
            _state.value = _state.value.copy(
                loading = false,
                error = if (!ok) "Could not send panic — try again" else null,
                toast = if (ok) "🚨 Panic sent to $scopeLabel — help is on the way" else null,
                activePanicBroadcastId = if (ok) "active" else null,
            )
        }
    }

    /** Human label for a broadcast-target key shown in the toast. */
    private fun humanScope(key: String): String = when (key) {
        "police"                -> "Police"
        "cpf"                   -> "CPF"
        "afriforum"             -> "Afriforum"
        "fire"                  -> "Fire"
        "medical"               -> "Medical"
        "security"              -> "Security"
        "security_controlroom"  -> "Security Control Room"
        "nw"                    -> "NW"
        else                    -> key
    }

    /** Mark a civilian panic as ended. */
    fun endCivilianPanic(reason: String?) {
        _state.value = _state.value.copy(loading = true, error = null)
        viewModelScope.launch {
            val ok = api.endCivilianPanic(reason)
            // A failed end keeps the current broadcast marker, so the panic still shows as active.
            _state.value = _state.value.copy(
                loading = false,
                error = if (!ok) "Could not end panic — try again" else null,
                toast = if (ok) "✅ Panic ended — thanks for the update." else null,
                activePanicBroadcastId = if (ok) null else _state.value.activePanicBroadcastId,
            )
        }
    }

    fun clearToast() { _state.value = _state.value.copy(toast = null) }

    /**
     * Trigger a panic for the active firm with optional GPS coordinates.
     * [lat] / [lng] are passed to the backend.
     */
    fun triggerPanic(lat: Double? = null, lng: Double? = null, accuracy: Double? = null) {
        // With no active firm this returns without any error or state change. Loading is never
        // set, and a successful post leaves state as it was.
        val firmId = _state.value.activeFirmId ?: return
        viewModelScope.launch {
            val params = mutableListOf<Pair<String, String>>()
            if (lat != null) params += "lat" to lat.toString()
            if (lng != null) params += "lng" to lng.toString()
            // Accuracy is only sent when known; absent values are left out of the form instead of
            // being sent empty.
            if (accuracy != null) params += "accuracy" to accuracy.toString()
            val ok = api.postFormPairs("/valretra/firms/$firmId/panic/trigger", params)
            if (!ok) {
                _state.value = _state.value.copy(error = "Panic trigger failed")
            }
        }
    }

    /** Clear / stand down the active panic. */
    fun endPanic() {
        _state.value = _state.value.copy(loading = true, error = null)
        viewModelScope.launch {
            // Uses the civilian end call with no reason and, unlike endCivilianPanic, does not
            // clear activePanicBroadcastId.
            val ok = api.endCivilianPanic(null)
            _state.value = _state.value.copy(loading = false, error = if (!ok) "Could not clear panic — try again" else null)
        }
    }

    /** Fetch active + ended panics. */
    suspend fun getActivePanics(): Pair<List<JSONObject>, List<JSONObject>> =
        api.fetchActivePanicsAndEnded()

    // ─── Shift ────────────────────────────────────────────────────────────

    fun startShift() {
        val firmId = _state.value.activeFirmId ?: return
        _state.value = _state.value.copy(loading = true, error = null)
        viewModelScope.launch {
            // The shift start time stored below is the device clock's ISO-8601 instant, not a
            // server value; the next loadMe replaces it with the server's "started_at".
            val ok = api.postForm("/valretra/firms/$firmId/shifts/start", emptyMap())
            _state.value = _state.value.copy(
                loading = false,
                activeShift = if (ok) Instant.now().toString() else _state.value.activeShift,
                error = if (!ok) "Shift start failed" else null
            )
        }
    }

    fun endShift() {
        val firmId = _state.value.activeFirmId ?: return
        _state.value = _state.value.copy(loading = true, error = null)
        viewModelScope.launch {
            val ok = api.postForm("/valretra/firms/$firmId/shifts/end", emptyMap())
            _state.value = _state.value.copy(
                loading = false,
                activeShift = if (!ok) _state.value.activeShift else null,
                error = if (!ok) "Shift end failed" else null
            )
        }
    }
}
