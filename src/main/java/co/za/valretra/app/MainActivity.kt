package co.za.valretra.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeContentPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.ui.Modifier

class MainActivity : ComponentActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Lets content draw behind the system bars, so the nav host below must apply the insets
    // itself.
    enableEdgeToEdge()
    setContent {
      MaterialTheme(colorScheme = FwDarkColors) {
        // innerPadding clears the Scaffold's slots and the system bars; once those are consumed,
        // safeContentPadding adds only the insets left, such as cutouts and the keyboard.
        Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
          ValreTraNavHost(
            modifier = Modifier
              .padding(innerPadding)
              .consumeWindowInsets(innerPadding)
              .safeContentPadding()
          )
        }
      }
    }
  }
}
