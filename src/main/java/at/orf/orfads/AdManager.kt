/*
 * Starts ad calls and provides helpers for the values they use. call starts an AdvertisingIdTask
 * and hands an AdvertisingIdFinishedListener the manager, sid, callerId, parameters and callback,
 * so the result arrives later through OnAddCallCallback. The parse helpers turn quoted JavaScript
 * results from a WebView into an Int or a String. The two parameter helpers turn a targeting map
 * into a comma-separated string.
 */
package at.orf.orfads

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.TextUtils
import java.util.Locale

class AdManager(val context: Context) {

    interface OnAddCallCallback {
        fun onAddCallFailed(adException: AdException)
        fun onAddCallSuccessful(adResponse: AdResponse)
    }

    fun call(sid: Int, callerId: String?, adParameter: AdParameter, onAddCallCallback: OnAddCallCallback) {
        val adIdTask = AdvertisingIdTask(context, AdvertisingIdFinishedListener(this, adParameter, onAddCallCallback, sid, callerId))
        adIdTask.execute()
    }

    /**
     * Strips double quotes from a JavaScript result, e.g. "\"250\"" gives 250. Null, blank,
     * empty after the quotes, negative or non-digit input gives null.
     */
    internal fun parseIntJavascriptVariable(string: String?): Int? {
        // remove the char "
        return if(string.isNullOrEmpty() || string.isBlank()) {
            null
        } else {
            // Removes every double quote, not just the outer pair.
            val stringNumber = string.replace("\"".toRegex(), "")
            if(stringNumber.isNotEmpty() && TextUtils.isDigitsOnly(stringNumber)) stringNumber.toInt()
            else null
        }
    }

    /**
     * Null or blank input gives the fallback label "Werbung"; any other input loses all its double
     * quotes, so "\"Sport\"" gives Sport.
     */
    internal fun parseStringJavascriptVariable(string: String?): String = if(string.isNullOrEmpty() || string.isBlank()) "Werbung" else string.replace("\"".toRegex(), "")

    fun parametersToString(parameters: Map<String, String>?): String {
        val sb = SpannableStringBuilder()
        // The value is lowercased in the default locale, umlauts and ß are spelled out, other
        // characters become hyphens, and runs of hyphens collapse to one. For example, Ressort ->
        // "Wirtschaft & Börse" becomes "wirtschaft---boerse" and then "wirtschaft-boerse". Keys
        // are kept unchanged.
        parameters?.forEach { (key, value) ->
            val parsedValue = value.lowercase(Locale.getDefault())
                    .replace("ä".toRegex(), "ae")
                    .replace("ö".toRegex(), "oe")
                    .replace("ü".toRegex(), "ue")
                    .replace("ß".toRegex(), "ss")
                    .replace("[^a-zA-Z0-9-]".toRegex(), "-")
                    .replace("[-]-+".toRegex(), "-")

            // Each entry, including the last, ends with a comma, and a null or empty map gives an
            // empty string.
            sb.append("$key:$parsedValue,")
        }
        return sb.toString()
    }

    fun parametersToStringTypeString(parameters: Map<String, String>?): String {
        val sb = SpannableStringBuilder()
        parameters?.forEach { (key, value) ->
            val parsedValue = value.lowercase(Locale.getDefault())
                    .replace("ä".toRegex(), "ae")
                    .replace("ö".toRegex(), "oe")
                    .replace("ü".toRegex(), "ue")
                    .replace("ß".toRegex(), "ss")
                    .replace("[^a-zA-Z0-9-]".toRegex(), "-")
                    .replace("[-]-+".toRegex(), "-")

            // Uses the same normalization, but wraps key and value in single quotes, giving
            // 'Ressort':'wirtschaft-boerse',.
            sb.append("'$key':'$parsedValue',")
        }
        return sb.toString()
    }
}
