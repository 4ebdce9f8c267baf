/*
 * Stores the GDPR settings as a single JSON string in shared preferences under SETTINGS_STORE and
 * reads them back with Gson.
 */
package at.orf.android.gdpr

import android.content.SharedPreferences
import com.google.gson.Gson
import org.joda.time.DateTime

class GdprRepository(
    val gson: Gson,
    val sharedPreferences: SharedPreferences
) {

    fun getSettings(): GdprSettings {
        val dataStr = sharedPreferences.getString(SETTINGS_STORE, "")
        val data = gson.fromJson(dataStr, GdprSettings::class.java)
        // A missing or empty entry parses to null, so callers get default settings instead.
        return data ?: GdprSettings()
    }

    fun saveSettings(gdprSettings: GdprSettings, updateDate: Boolean) {
        if (updateDate)
            // With updateDate false, the stored savedAt is left as it was, which later decides the
            // result of hasSaveData.
            gdprSettings.savedAt = DateTime()
        sharedPreferences.edit().putString(SETTINGS_STORE, gson.toJson(gdprSettings))
            .commit()
    }

    fun hasData(): Boolean {
        return sharedPreferences.getString(SETTINGS_STORE, "") != ""
    }

    fun hasSaveData(): Boolean {
        val dataStr = sharedPreferences.getString(SETTINGS_STORE, "")
        val data = gson.fromJson(dataStr, GdprSettings::class.java)
        return data?.savedAt != null
    }

    companion object {
        val SETTINGS_STORE = "my_gdpr"
    }

}
