/*
 * Holds the app settings; currently only whether auto-play is on.
 */
package at.orf.android.settings.models

data class Settings (var isAutoPlay: Boolean = false)
