/*
 * Holds one release's version numbers, package name, download URL, checksum text and optional
 * notes.
 */
package live.agentjack.noqueueeats.vendor.data

/**
 * As a data class, equality, hashCode and copy cover all seven fields.
 */
data class AppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val minimumSupportedVersionCode: Int,
    val packageName: String,
    val apkUrl: String,
    val sha256: String,
    val releaseNotes: String?
)
