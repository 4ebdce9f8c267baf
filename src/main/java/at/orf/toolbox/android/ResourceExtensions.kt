package at.orf.toolbox.android

import android.content.ContentResolver
import android.content.res.Resources
import android.net.Uri

fun Resources.getResourceUri(resId: Int): Uri {
    return Uri.parse(
        ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                getResourcePackageName(resId) + '/' +
                getResourceTypeName(resId) + '/' +
                getResourceEntryName(resId)

    )
}

fun Resources.isDarkMode(): Boolean {
    // Only the night bits of uiMode are compared, so other mode flags do not affect the result.
    val nightModeFlags = configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK
    return nightModeFlags == android.content.res.Configuration.UI_MODE_NIGHT_YES
}
