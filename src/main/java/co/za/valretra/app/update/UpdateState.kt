/*
 * Defines a closed set of update states; some carry the update info, an APK file, or a failure
 * reason.
 */
package co.za.valretra.app.update

import java.io.File

sealed class UpdateState {
    data object Idle : UpdateState()
    data object Checking : UpdateState()
    data class Downloading(val info: UpdateInfo, val pct: Int) : UpdateState()
    data class Ready(val info: UpdateInfo, val apk: File) : UpdateState()
    data class Failed(val reason: String) : UpdateState()
}
