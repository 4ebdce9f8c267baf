/*
 * Sends screen visits to up to two measurement backends: a zensus measurement created through IOMB
 * and a pseudonym IOLSession. The Default constructor chooses which backends to start. Each setup
 * step checks its inputs and passes any exception to the error handler instead of throwing, which
 * leaves that backend's session field null. trackScreenVisit joins the base path and the category,
 * then logs an Appeared view event to every session that is non-null at call time. The zensus
 * session is assigned asynchronously, so visits tracked before its subscription fires reach only
 * the pseudonym session.
 */
package at.orf.analytics.oewa

import android.content.Context

import at.orf.analytics.core.ORFAnalyticsErrorHandler
import at.orf.analytics.core.ORFAnalyticsException
import at.orf.analytics.core.ORFAnalyticsLogger

import de.infonline.lib.IOLSession
import de.infonline.lib.IOLSessionPrivacySetting
import de.infonline.lib.IOLSessionType
import de.infonline.lib.iomb.IOLDebug
import de.infonline.lib.iomb.IOLViewEvent
import de.infonline.lib.iomb.IOMB
import de.infonline.lib.iomb.measurements.Measurement
import de.infonline.lib.iomb.measurements.iombat.IOMBATSetup

/**
 * Client for OEWA analytics.
 *
 * Combines the zensus & pseudonym tracking libraries.
 */
public interface OewaAnalyticsClient {

    /**
     * Record a screen visit.
     *
     * @param category - Text describing the tracking category
     *
     * How this is handled in the underlying OEWA libraries may depend on the configuration of the library.
     */
    public fun trackScreenVisit(category: String)

    /**
     * By default zensus is off, pseudonym is on and debug is off. The errorHandler defaults to
     * ORFAnalyticsErrorHandler.logErrors, built from the same logger that is passed in.
     */
    public class Default(
        context: Context,
        offerIdentifier: String,
        private val baseContentPath: String,
        forceCustomConsentUsage: Boolean,
        iombBaseUrl: String,
        enableZensus: Boolean = false,
        enablePseudonym: Boolean = true,
        enableDebug: Boolean = false,
        private val logger: ORFAnalyticsLogger = ORFAnalyticsLogger.NoOp,
        private val errorHandler: ORFAnalyticsErrorHandler = ORFAnalyticsErrorHandler.logErrors(logger),
    ): OewaAnalyticsClient {

        // Stays null if zensus is disabled, if setup threw, or until the IOMB subscription
        // delivers the measurement.
        private var zensusSession: Measurement? = null
        // Non-null only when every pseudonym setup call has completed without throwing.
        private var pseudonymSession: IOLSession? = null

        // Zensus starts before pseudonym. Each setup catches its own exceptions, so a failure in
        // one never stops the other from starting.
        init {
            if (enableZensus) {
                initZensus(iombBaseUrl = iombBaseUrl, offerIdentifier = offerIdentifier, enableDebug = enableDebug)
            }
            if (enablePseudonym) {
                initPseudonym(context, offerIdentifier, enableDebug, forceCustomConsentUsage)
            }
        }

        private fun initZensus(
            iombBaseUrl: String,
            offerIdentifier: String,
            enableDebug: Boolean,
        ) {
            try {

                // The blank checks throw inside the try, so invalid input reaches errorHandler
                // instead of escaping the constructor.
                if (offerIdentifier.isBlank()) {
                    throw IllegalArgumentException("Could not initialize ÖWA zensus tracking: offerIdentifier was blank.")
                }
                if (iombBaseUrl.isBlank()) {
                    throw IllegalArgumentException("Could not initialize ÖWA zensus tracking: baseUrl was blank.")
                }

                // Debug mode is set on IOLDebug as a whole, before the measurement is created.
                IOLDebug.setDebugMode(enableDebug)

                // The session becomes available asynchronously once the measurement is created
                IOMB.create(IOMBATSetup(
                    iombBaseUrl,
                    offerIdentifier,
                )).subscribe { session: Measurement ->
                    zensusSession = session
                }
            } catch (ex: Exception) {
                // On any failure zensusSession stays null, and trackScreenVisit then skips zensus.
                errorHandler.onError(ORFAnalyticsException("Exception while initializing ÖWA zensus tracking.", ex))
            }
        }

        private fun initPseudonym(
            context: Context,
            offerIdentifier: String,
            enableDebug: Boolean,
            forceCustomConsentUsage: Boolean,
        ) {
            try {
                if (offerIdentifier.isBlank()) {
                    throw IllegalArgumentException("Could not initialize ÖWA pseudonym tracking: offerIdentifier was blank.")
                }

                // The session is fetched by type OEWA and then configured in place before it is
                // stored.
                val session = IOLSession.getSessionForType(IOLSessionType.OEWA)
                session.initIOLSession(
                    context, offerIdentifier,
                    enableDebug,
                    IOLSessionPrivacySetting.LIN
                )

                // Consent settings are applied after initIOLSession. forceCustomConsentUsage is
                // the value passed to the constructor.
                session.setCustomConsent("0000810000")
                session.setForceCustomConsentUsage(forceCustomConsentUsage)

                // Assigned last, so an exception in any earlier call leaves the field null.
                pseudonymSession = session
            } catch (ex: Exception) {
                errorHandler.onError(ORFAnalyticsException("Exception while initializing ÖWA pseudonym tracking.", ex))
            }

        }

        override fun trackScreenVisit(category: String) {
            // No separator is added. For example, a baseContentPath of "news/" and a category of
            // "sport" give "news/sport", while a baseContentPath of "news" gives "newssport".
            val contentPath = "$baseContentPath$category"

            // Each backend has its own try, so an error in zensus logging does not stop the
            // pseudonym event from being logged.
            zensusSession?.let {
                try {
                    it.logEvent(
                        IOLViewEvent(
                            IOLViewEvent.IOLViewEventType.Appeared,
                            contentPath,
                        )
                    )
                } catch (ex: Exception) {
                    errorHandler.onError(ORFAnalyticsException("Error tracking event with ÖWA zensus.", ex))
                }
            }

            pseudonymSession?.let {
                try {
                    // Written fully qualified because the pseudonym library's IOLViewEvent has the
                    // same simple name as the imported iomb IOLViewEvent. The third argument is
                    // passed as null.
                    it.logEvent(
                        de.infonline.lib.IOLViewEvent(
                            de.infonline.lib.IOLViewEvent.IOLViewEventType.Appeared,
                            contentPath,
                            null,
                        )
                    )
                } catch (ex: Exception) {
                    errorHandler.onError(ORFAnalyticsException("Error tracking event with ÖWA pseudonym.", ex))
                }
            }
        }
    }
}
