/*
 * Bundles one immutable snapshot of the user, firm, rank, location and alert values shown by the
 * UI.
 */
package co.za.valretra.app.ui

/**
 * Every field has a default, so AuthState() is the starting value: the Splash screen, not loading,
 * an empty email, no firms, and all other values null or false. Fields are val, so a changed state
 * is built with copy().
 */
data class AuthState(
    val screen: Screen = Screen.Splash,
    val loading: Boolean = false,
    val error: String? = null,
    val email: String = "",
    val fullName: String? = null,
    val activeFirmId: String? = null,
    val activeFirmName: String? = null,
    val activeShift: String? = null,
    val userFirms: List<FirmRef> = emptyList(),
    val disciplineCode: String? = null,
    val rankCode: String? = null,
    val rankDisplayName: String? = null,
    val isSuperAdmin: Boolean = false,
    val viewAsDiscipline: String? = null,
    val lastLat: Double? = null,
    val lastLng: Double? = null,
    val toast: String? = null,
    val activePanicBroadcastId: String? = null,
)
