/*
 * Holds the user's GDPR choices, which GdprRepository stores as JSON; social takes one of the
 * SOCIAL_ constants.
 */
package at.orf.android.gdpr

import org.joda.time.DateTime

class GdprSettings {
    var social: Int = 0
    var marketingCookies: Boolean = false
    var savedAt: DateTime? = null
    var fromSplash: Boolean = false
    
    companion object {
        val SOCIAL_ACTIVATED = 0
        val SOCIAL_ONLY_ONCE = 1
        val SOCIAL_DEACTIVATED = 2
    }
}
