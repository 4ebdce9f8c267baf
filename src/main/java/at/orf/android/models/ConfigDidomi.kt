/*
 * Pairs a required key string with a boolean enabled flag.
 */
package at.orf.android.models

data class ConfigDidomi(
    val apiKey: String,
    val enabled: Boolean
)
