package co.za.valretra.app.ui

/** Every screen [AppRoot] can show; [AuthState.screen] holds the current one. */
sealed class Screen {
    data object Splash : Screen()
    data object Login : Screen()
    data class VerifyOtp(val email: String) : Screen()
    data object Home : Screen()
    data object Profile : Screen()
    data object Emergency : Screen()
    data object Panic : Screen()
    data object ActivePanics : Screen()
    data object Shift : Screen()
    data object GroupSwitch : Screen()
    data object VoiceAssistant : Screen()
    data class Web(val url: String, val title: String) : Screen()
}
