package at.orf.toolbox.android

import android.content.Context
import androidx.preference.PreferenceManager

/**
 * Retrieves the GDPR consent string from shared preferences.
 *
 * @param context The context used to access the preferences.
 * @return The GDPR consent string.
 */
fun getGdprConsentString(context: Context): String {
    // Get the default shared preferences
    val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    // Retrieve the consent string using the key "IABTCF_TCString"
    return sharedPreferences.getString("IABTCF_TCString", "undefined")!!
}
