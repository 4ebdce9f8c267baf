package at.orf.android.service.media

import android.content.Context
import androidx.annotation.XmlRes

/**
 * Holds the allowed media browser callers (res/xml/allowed_media_browser_callers).
 */
class PackageValidator(context: Context, @XmlRes xmlResId: Int)
