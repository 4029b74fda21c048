/*
 * Login outcome: authenticated, awaiting OTP, or an error with its message.
 */
package co.za.valretra.app.api

sealed class LoginResult {
    data object Authenticated : LoginResult()
    data object NeedsOtp : LoginResult()
    data class Error(val message: String) : LoginResult()
}
