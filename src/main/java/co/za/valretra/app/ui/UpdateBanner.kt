/*
 * Turns the current update state into a full-width coloured strip: a progress strip while an APK
 * downloads, and a prompt with an install button once it is ready. Data flows one way, from the
 * state the caller passes in, and the composable keeps no state of its own. For install, the
 * composition's context is read up front, then handed with the checker and the ready state to a
 * private helper that asks the checker for an intent and starts it.
 */
package co.za.valretra.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import co.za.valretra.app.update.UpdateChecker
import co.za.valretra.app.update.UpdateState

/**
 * Thin banner showing in-app-update progress / readiness.
 *
 * Renders only when [state] is Downloading or Ready; everything else is
 * silent.
 *
 * The "Install" button starts the installer intent built by
 * [UpdateChecker.installIntent] for the downloaded APK, using the current
 * context.
 */
@Composable
fun UpdateBanner(
    state: UpdateState,
    checker: UpdateChecker,
    modifier: Modifier = Modifier,
) {
    // LocalContext is a composition local, so it is read here during composition; the onClick
    // lambda cannot read it and captures this value instead.
    val context = LocalContext.current
    // Idle, Checking and Failed emit nothing, so the banner takes no layout space in those states.
    when (state) {
        is UpdateState.Idle, is UpdateState.Checking, is UpdateState.Failed -> Unit
        is UpdateState.Downloading -> Surface(
            modifier = modifier.fillMaxWidth(),
            shape = RoundedCornerShape(0.dp),
            color = Color(0xFF1E3A8A),
            contentColor = Color.White,
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            ) {
                Text(
                    "Downloading v${state.info.versionName} (${state.pct}%)",
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(4.dp))
                // pct is treated as a 0 to 100 percentage, and dividing by 100f gives the 0 to 1
                // fraction the indicator expects; for example, pct 45 gives 0.45.
                LinearProgressIndicator(
                    progress = { state.pct / 100f },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(4.dp),
                    color = Color(0xFF60A5FA),
                    trackColor = Color(0xFF334155),
                )
            }
        }
        is UpdateState.Ready -> Surface(
            modifier = modifier.fillMaxWidth(),
            shape = RoundedCornerShape(0.dp),
            color = Color(0xFF1D4ED8),
            contentColor = Color.White,
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the text column all the width left after the spacer and button,
                // so long text narrows the column instead of pushing the button out of the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "Update ready — v${state.info.versionName}",
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Empty or whitespace-only notes add no second line. Otherwise only the first
                    // 80 characters show, so a 300-character note is cut to 80 with no ellipsis
                    // added.
                    if (state.info.releaseNotes.isNotBlank()) {
                        Text(
                            state.info.releaseNotes.take(80),
                            color = Color(0xFFCBD5E1),
                            fontSize = 11.sp,
                        )
                    }
                }
                Spacer(Modifier.width(12.dp))
                Button(
                    onClick = { launchInstall(context, checker, state) },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.White,
                        contentColor = Color(0xFF1D4ED8),
                    ),
                ) {
                    Text("Install", fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * Runs only when the button is clicked, using the Ready state captured by the composition that
 * built the click lambda.
 */
private fun launchInstall(context: Context, checker: UpdateChecker, ready: UpdateState.Ready) {
    // No exception is caught here, so any failure from startActivity propagates out of the click
    // handler.
    context.startActivity(checker.installIntent(ready.apk))
}
