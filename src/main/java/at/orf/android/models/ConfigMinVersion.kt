/*
 * Pairs an integer version code with an optional, possibly null message.
 */
package at.orf.android.models

data class ConfigMinVersion(
    val versionCode: Int,
    val updateMessage: String?
)
