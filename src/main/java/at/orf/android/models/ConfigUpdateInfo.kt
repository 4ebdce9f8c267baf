/*
 * Wraps one nullable ConfigMinVersion, which Config reaches through two null checks.
 */
package at.orf.android.models

data class ConfigUpdateInfo(
    val minVersion: ConfigMinVersion?
)
