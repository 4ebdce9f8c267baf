package at.orf.android.settings.repository

import android.content.SharedPreferences
import at.orf.android.settings.models.Settings
import com.google.gson.Gson

/**
 * Simple Repository to store Settings as SharedPreferences.
 */
class SettingsRepository(
    internal var gson: Gson,
    internal var sharedPreferences: SharedPreferences) {

    /**
     * When nothing is stored, the empty string makes Gson return null, so a default Settings with
     * auto-play off is returned.
     */
    fun getSetting(): Settings {
        return gson.fromJson(sharedPreferences.getString(KEY_AUTO_PLAY, ""), Settings::class.java)
            ?: Settings()
    }

    /**
     * Enables or disables AutoPlay behaviour.
     *
     * Each time setting is changed by calling enableAutoPlay, change will be persisted.
     */
    fun enableAutoPlay(enabled: Boolean) {
        // Reads the stored settings, changes only the flag and writes the whole object back, so
        // fields added to Settings later are kept.
        getSetting().run {
            isAutoPlay = enabled
            saveSettings(this)
        }
    }

    private fun saveSettings(settings: Settings) {
       // commit() writes synchronously, so the next getSetting() already sees the new value.
       sharedPreferences.edit().putString(KEY_AUTO_PLAY, gson.toJson(settings)).commit()
    }

    companion object {
        private const val KEY_AUTO_PLAY = "my_settings_autoplay"
    }
}
