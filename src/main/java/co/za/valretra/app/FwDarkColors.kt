/*
 * Holds the dark Material 3 color scheme that MainActivity hands to MaterialTheme for every
 * screen.
 */
package co.za.valretra.app

import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color

/**
 * Roles left out here, such as onSecondary, keep darkColorScheme's default values.
 */
internal val FwDarkColors = darkColorScheme(
  primary = Color(0xFF3B82F6),
  onPrimary = Color(0xFFFFFFFF),
  secondary = Color(0xFF7C3AED),
  background = Color(0xFF05080F),
  surface = Color(0xFF0A0F1A),
  surfaceVariant = Color(0xFF111827),
  onBackground = Color(0xFFE5E7EB),
  onSurface = Color(0xFFE5E7EB),
  onSurfaceVariant = Color(0xFF94A3B8),
  error = Color(0xFFEF4444),
  onError = Color(0xFFFFFFFF),
)
