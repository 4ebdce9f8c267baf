/*
 * Pairs a nullable mode string with a required integer interval.
 */
package at.orf.android.models

data class ConfigPlayerPromotion(
    val mode: String?,
    val interval: Int
)
