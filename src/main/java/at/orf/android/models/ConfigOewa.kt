/*
 * Groups four non-null strings and two flags; no property accepts null.
 */
package at.orf.android.models

data class ConfigOewa(
        val baseContentPath: String,
        val enabled: Boolean,
        val offerId: String,
        val iombSessionBaseUrl: String,
        val forceCustomConsentUsage: Boolean
)
