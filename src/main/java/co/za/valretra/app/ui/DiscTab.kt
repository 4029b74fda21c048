package co.za.valretra.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.LocalPolice
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.MedicalServices
import androidx.compose.material.icons.filled.Security
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** One super-admin view-as tab: a discipline's code and its display name. */
data class DiscTab(val code: String, val label: String)

/** The icon and accent colour of a discipline; unknown codes get a neutral badge. */
fun iconForDiscipline(disciplineCode: String): Pair<ImageVector, Color> = when (disciplineCode) {
    "police" -> Icons.Filled.LocalPolice to Color(0xFF3B82F6)
    "medical" -> Icons.Filled.MedicalServices to Color(0xFFEF4444)
    "fire" -> Icons.Filled.LocalFireDepartment to Color(0xFFF97316)
    "security" -> Icons.Filled.Security to Color(0xFF22C55E)
    "nw" -> Icons.Filled.Groups to Color(0xFFA855F7)
    "tow" -> Icons.Filled.LocalShipping to Color(0xFFEAB308)
    else -> Icons.Filled.Badge to Color(0xFF94A3B8)
}
