package co.za.valretra.app.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/** Panics of the member's firms that are live, and those that ended recently. */
@Composable
fun ActivePanicsScreen(state: AuthState, vm: AuthViewModel, modifier: Modifier = Modifier) {
    var panics by remember { mutableStateOf<Pair<List<JSONObject>, List<JSONObject>>?>(null) }
    // Each Refresh bumps the key, which runs the load again.
    var refreshes by remember { mutableIntStateOf(0) }
    LaunchedEffect(refreshes) { panics = vm.getActivePanics() }

    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        BackTitleRow("Active panics") { vm.navigate(Screen.Home) }
        TextButton(onClick = { refreshes++ }) { Text("Refresh") }
        // Nothing below the title until the first load answers.
        val (active, ended) = panics ?: return@Column
        if (active.isEmpty()) Text("No active panics.")
        active.forEach { PanicCard(it) }
        if (ended.isNotEmpty()) Text("Recently ended", style = MaterialTheme.typography.titleMedium)
        ended.forEach { PanicCard(it) }
    }
}

/** One panic: who, their firm, and where with a way to navigate there when it has a place. */
@Composable
private fun PanicCard(p: JSONObject) {
    val ctx = LocalContext.current
    ElevatedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text(
                "🚨 ${p.optString("panicker_name", "Unknown")}",
                style = MaterialTheme.typography.titleMedium,
            )
            Text(p.optString("firm_name"), style = MaterialTheme.typography.bodyMedium)
            if (p.has("lat") && p.has("lng") && !p.isNull("lat") && !p.isNull("lng")) {
                val where = "${p.getDouble("lat")},${p.getDouble("lng")}"
                Text("📍 $where", style = MaterialTheme.typography.bodySmall)
                // A geo: URI opens whichever maps app the device has, with a pin on the place.
                OutlinedButton(
                    onClick = {
                        val geo = Uri.parse("geo:$where?q=$where")
                        ctx.startActivity(Intent(Intent.ACTION_VIEW, geo))
                    },
                ) { Text("Navigate") }
            }
        }
    }
}
