// Stand-in for the Didomi consent SDK (io.didomi.sdk), which no registry here serves. It has only
// the members the app calls: initialize, onReady, setupUI, showPreferences, updateSelectedLanguage
// and getJavaScriptForWebView. The consent is one yes/no choice, stored in the app's
// SharedPreferences PREFERENCES_NAME under KEY_CONSENT (absent until the user chose).
package io.didomi.sdk

import android.app.AlertDialog
import android.app.Application
import android.content.Context

import androidx.fragment.app.FragmentActivity

import org.json.JSONObject

class Didomi private constructor() {

    private var application: Application? = null
    private var selectedLanguage: String? = null
    private val readyCallbacks = mutableListOf<() -> Unit>()

    /**
     * True once initialize ran; it stays true for the rest of the process.
     */
    var isReady: Boolean = false
        private set

    /**
     * Marks the SDK ready at once (there is no remote notice to load) and runs the callbacks that
     * onReady queued, on the calling thread.
     */
    fun initialize(application: Application, parameters: DidomiInitializeParameters) {
        val callbacks: List<() -> Unit>
        synchronized(this) {
            this.application = application
            selectedLanguage = parameters.languageCode
            isReady = true
            callbacks = readyCallbacks.toList()
            readyCallbacks.clear()
        }
        callbacks.forEach { it() }
    }

    /**
     * Runs the callback at once when ready, otherwise when initialize runs.
     */
    fun onReady(callback: () -> Unit) {
        synchronized(this) {
            if (!isReady) {
                readyCallbacks.add(callback)
                return
            }
        }
        callback()
    }

    /**
     * Shows the consent notice as long as no choice is stored; a stored choice, either way, keeps
     * it from showing again.
     */
    fun setupUI(activity: FragmentActivity?) {
        if (activity == null || activity.isFinishing || getStoredConsent(activity) != null) {
            return
        }
        AlertDialog.Builder(activity)
            .setTitle("Datenschutz")
            .setMessage("Zustimmung zu Statistik und Werbung?")
            .setCancelable(false)
            .setPositiveButton("Zustimmen") { _, _ -> setStoredConsent(activity, true) }
            .setNegativeButton("Ablehnen") { _, _ -> setStoredConsent(activity, false) }
            .show()
    }

    /**
     * Shows the stored choice and lets the user change it; closing the dialog otherwise keeps it.
     */
    fun showPreferences(activity: FragmentActivity?) {
        if (activity == null || activity.isFinishing) {
            return
        }
        val current = when (getStoredConsent(activity)) {
            true -> "Zugestimmt"
            false -> "Abgelehnt"
            null -> "Keine Auswahl"
        }
        AlertDialog.Builder(activity)
            .setTitle("Datenschutz-Einstellungen")
            .setMessage("Aktuell: $current")
            .setPositiveButton("Zustimmen") { _, _ -> setStoredConsent(activity, true) }
            .setNegativeButton("Ablehnen") { _, _ -> setStoredConsent(activity, false) }
            .show()
    }

    fun updateSelectedLanguage(languageCode: String) {
        selectedLanguage = languageCode
    }

    /**
     * A script that sets window.didomiConsent = {"consent": true|false|null, "language": ".."} and
     * calls each function in the page's window.didomiOnReady array with it; functions the page
     * pushes afterwards are called at once.
     */
    fun getJavaScriptForWebView(): String {
        val consent = application?.let { getStoredConsent(it) }
        val state = JSONObject()
            .put("consent", consent ?: JSONObject.NULL)
            .put("language", selectedLanguage ?: "de")
        return "(function() {" +
            "window.didomiConsent = $state;" +
            "var callbacks = Array.isArray(window.didomiOnReady) ? window.didomiOnReady : [];" +
            "window.didomiOnReady = { push: function(callback) { callback(window.didomiConsent); } };" +
            "callbacks.forEach(function(callback) { callback(window.didomiConsent); });" +
            "})();"
    }

    companion object {
        const val PREFERENCES_NAME = "didomi_consent"
        const val KEY_CONSENT = "consent"

        private val instance = Didomi()

        @JvmStatic
        fun getInstance(): Didomi = instance

        /**
         * The stored choice, or null while the user has not chosen.
         */
        @JvmStatic
        fun getStoredConsent(context: Context): Boolean? {
            val prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            return if (prefs.contains(KEY_CONSENT)) prefs.getBoolean(KEY_CONSENT, false) else null
        }

        @JvmStatic
        fun setStoredConsent(context: Context, consent: Boolean) {
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_CONSENT, consent).apply()
        }
    }
}
