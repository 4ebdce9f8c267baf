/*
 * Builds one analytics binding from values read from the default shared preferences, each falling
 * back to a built-in default when its key is unset. These values configure an
 * OewaAnalyticsClient.Default, which is wrapped together with the same base content path in a
 * BundeslandOewaBinding, the only object this module registers.
 */
package at.orf.android.di

import android.content.Context
import androidx.preference.PreferenceManager
import at.orf.analytics.oewa.OewaAnalyticsClient
import at.orf.android.oewa.BundeslandOewaBinding
import org.koin.dsl.module

val analyticsModule = module {
    single {
        val context: Context = get()
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        // getString returns the given non-null default when the key is absent, so the `!!` only
        // narrows the nullable return type.
        val baseContentPath = sp.getString(
            "KEY_OEWA_BASECONTENTPATH",
            "RedCont/KulturUndFreizeit/KulturUeberblick/ta2regradio",
        )!!
        val offerId = sp.getString("KEY_OEWA_OFFERID", "YOUR_OEWA_OFFER_ID")!!
        val forceCustomConsent = sp.getBoolean("KEY_OEWA_FORCE_CUSTOM_CONSENT", true)
        val iombBaseUrl = sp.getString("KEY_OEWA_IOMB_BASEURL", "https://data-placeholder.apps.iocnt.de")!!
        val enabled = sp.getBoolean("KEY_OEWA_ENABLED", true)
        // The single enabled flag is passed for two arguments, so both switch on or off together,
        // and the last argument is fixed to false.
        val defaultOewaClient = OewaAnalyticsClient.Default(
            context,
            offerId,
            baseContentPath,
            forceCustomConsent,
            iombBaseUrl,
            enabled,
            enabled,
            false,
        )
        BundeslandOewaBinding(defaultOewaClient, baseContentPath)
    }
}
