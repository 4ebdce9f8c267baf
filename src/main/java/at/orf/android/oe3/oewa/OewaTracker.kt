/*
 * Logs an OEWA view event for each category path and keeps the latest composed full path.
 */
package at.orf.android.oe3.oewa

import android.content.Context
import androidx.preference.PreferenceManager
import de.infonline.lib.IOLSession
import de.infonline.lib.IOLSessionType
import de.infonline.lib.IOLViewEvent

class OewaTracker(context: Context) {
    private val fallbackUrl = "RedCont/KulturUndFreizeit/Musik/ta2regradio"
    /**
     * Read once at construction; the fallback covers a missing key or a stored null.
     */
    private var base_url = PreferenceManager.getDefaultSharedPreferences(context)
        .getString("KEY_OEWA_BASECONTENTPATH", fallbackUrl) ?: fallbackUrl

    fun oewaVariant() = "tir"

    var previousPath: String = ""
        private set

    fun trackCategory(path: String) {
        // Path "news" yields "<base>/tir/news"; the logged event gets only the raw path.
        previousPath = "$base_url/${oewaVariant()}/${path}"
        IOLSession.getSessionForType(IOLSessionType.OEWA).logEvent(
            IOLViewEvent(IOLViewEvent.IOLViewEventType.Appeared, path, null)
        )
    }
}
