/*
 * Writes the consent cookies for news-portal.example into the WebView's shared CookieManager.
 * Construction drops all session cookies and turns on cookie acceptance. Each setter then builds a
 * cookie string and calls propagate, which flushes the change to persistent storage.
 */
package at.orf.android.gdpr

import android.content.Context
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import java.util.Locale

class GdprCookies (context: Context?){

    private var cookieManager: CookieManager? = null
    private var cookieSyncManager: CookieSyncManager? = null

    init {
        cookieManager = CookieManager.getInstance()
        // This also discards the once-only social cookie, because that cookie is written without
        // an expiry.
        cookieManager?.removeSessionCookies(null)
        cookieManager?.setAcceptCookie(true)
    }

    fun setMarketingEnabledCookie(enabled: Boolean) {
        // Marketing and banner cookies last 18 months from now, the same span as the marketing
        // consent window.
        val expires = DateTime.now().plusMonths(18).cookieExpiresTimeFormat()
        cookieManager?.setCookie("news-portal.example","oon-ds-ads=${enabled}; expires=${expires}; domain=news-portal.example; path=/" )
        propagate()
    }

    fun setHideBannerCookie() {
        val expires = DateTime.now().plusMonths(18).cookieExpiresTimeFormat()
        cookieManager?.setCookie("news-portal.example", "oon-ds-banner-c=closed; expires=${expires}; domain=news-portal.example; path=/" )
        propagate()
    }

    private fun propagate() {
        cookieManager?.flush()
    }

    /**
     * Activated writes a persistent 18-month cookie. Once-only writes a session cookie that ends
     * with the session. Deactivated writes an empty value dated 18 months in the past so the store
     * deletes it. Any other value writes nothing but still flushes.
     */
    fun setSocialMediaCookie(setting: Int) {
        if(setting == GdprSettings.SOCIAL_ACTIVATED) {
            val expires = DateTime.now().plusMonths(18).cookieExpiresTimeFormat()
            cookieManager?.setCookie( "news-portal.example","oon-sm-activation=permanent; expires=${expires}; domain=news-portal.example; path=/")
        } else if(setting == GdprSettings.SOCIAL_ONLY_ONCE) {
            cookieManager?.setCookie( "news-portal.example","oon-sm-activation=session; domain=news-portal.example; path=/")
        } else if(setting == GdprSettings.SOCIAL_DEACTIVATED) {
            val expires = DateTime.now().minusMonths(18).cookieExpiresTimeFormat()
            cookieManager?.setCookie( "news-portal.example","oon-sm-activation=; expires=${expires}; domain=news-portal.example; path=/")
        }
        propagate()
    }


    private fun DateTime.cookieExpiresTimeFormat(): String {
        // Produces the cookie date form in English whatever the device language, e.g. "Mon, 05 Jan 2026 14:30:00 GMT".
        return this.withZone(DateTimeZone.forID("GMT")).toString("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
    }
}
