// Stand-in for the INFOnline measurement library (de.infonline.lib), which no registry here
// serves. Nothing is sent anywhere: each session keeps the events logged in loggedEvents, and
// getSessionForType hands out one session per type for the whole process, so a test reads
// IOLSession.getSessionForType(IOLSessionType.OEWA).loggedEvents.
package de.infonline.lib

import android.content.Context

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class IOLSession private constructor(val type: IOLSessionType) {

    private val events = CopyOnWriteArrayList<IOLViewEvent>()
    private var initOfferIdentifier: String? = null
    private var initPrivacySetting: IOLSessionPrivacySetting? = null
    private var consent: String? = null
    private var forceConsent: Boolean = false

    /**
     * Every event logged, oldest first, also those logged before initIOLSession.
     */
    val loggedEvents: List<IOLViewEvent> get() = events

    val isInitialized: Boolean get() = initOfferIdentifier != null
    val offerIdentifier: String? get() = initOfferIdentifier
    val privacySetting: IOLSessionPrivacySetting? get() = initPrivacySetting
    val customConsent: String? get() = consent
    val forceCustomConsentUsage: Boolean get() = forceConsent

    fun initIOLSession(
        context: Context,
        offerIdentifier: String,
        debug: Boolean,
        privacySetting: IOLSessionPrivacySetting,
    ) {
        initOfferIdentifier = offerIdentifier
        initPrivacySetting = privacySetting
    }

    fun setCustomConsent(customConsent: String) {
        consent = customConsent
    }

    fun setForceCustomConsentUsage(forceCustomConsentUsage: Boolean) {
        forceConsent = forceCustomConsentUsage
    }

    fun logEvent(event: IOLViewEvent) {
        events.add(event)
    }

    fun clearLoggedEvents() {
        events.clear()
    }

    companion object {
        private val sessions = ConcurrentHashMap<IOLSessionType, IOLSession>()

        @JvmStatic
        fun getSessionForType(type: IOLSessionType): IOLSession =
            sessions.getOrPut(type) { IOLSession(type) }
    }
}
