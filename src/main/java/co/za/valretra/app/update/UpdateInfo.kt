package co.za.valretra.app.update

/** A published release: what the banner shows and where its APK is fetched from. */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val releaseNotes: String,
    val apkUrl: String,
)
