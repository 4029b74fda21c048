/*
 * Two sign-in screens that keep only their field text locally and pass every action to
 * AuthViewModel. LoginScreen sends the email and password to loginPassword, or only the email to
 * loginMagic. VerifyOtpScreen sends the email and the typed code to verifyOtp, and it can also
 * return to Screen.Login. Both disable their buttons while state.loading is set, and both show a
 * spinner and any error taken from the shared state.
 */
package co.za.valretra.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import co.za.valretra.app.R

/** Sign-in with email and password, or a code mailed by the magic link. */
@Composable
fun LoginScreen(state: AuthState, vm: AuthViewModel, modifier: Modifier = Modifier) {
    // Starts from the email the view model kept, so a return from the code screen keeps it.
    var email by remember { mutableStateOf(state.email) }
    // The password is never seeded from state, so it starts empty each time the screen enters
    // composition.
    var password by remember { mutableStateOf("") }
    Column(
        modifier = modifier.padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    ) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            label = { Text(stringResource(R.string.email)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text(stringResource(R.string.password)) },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth(),
        )
        // Only loading gates this button, so a blank email or password still reaches
        // loginPassword.
        Button(
            onClick = { vm.loginPassword(email, password) },
            enabled = !state.loading,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.login)) }
        // The magic link needs only the email; the server mails a one-time code to it.
        OutlinedButton(
            onClick = { vm.loginMagic(email) },
            enabled = !state.loading && email.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.magic_link)) }
        // Shown only while a request is in flight.
        if (state.loading) CircularProgressIndicator()
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/** Asks for the one-time code sent to [email]. */
@Composable
fun VerifyOtpScreen(
    email: String,
    state: AuthState,
    vm: AuthViewModel,
    modifier: Modifier = Modifier,
) {
    // The code starts empty each time this screen is composed.
    var code by remember { mutableStateOf("") }
    Column(
        modifier = modifier.padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    ) {
        Text("Enter the code sent to $email", style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(
            value = code,
            onValueChange = { code = it },
            label = { Text("Code") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Needs a non-blank code and no request in flight. The code is sent as typed, without
        // trimming.
        Button(
            onClick = { vm.verifyOtp(email, code) },
            enabled = !state.loading && code.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Verify") }
        // On the way back, LoginScreen seeds its email field from state.email.
        TextButton(onClick = { vm.navigate(Screen.Login) }) { Text("Back to sign-in") }
        if (state.loading) CircularProgressIndicator()
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
