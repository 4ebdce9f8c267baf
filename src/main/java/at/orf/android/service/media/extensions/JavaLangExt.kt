/*
 * Adds null-tolerant String helpers for URL encoding, case-insensitive search and Uri parsing.
 */
package at.orf.android.service.media.extensions

import android.net.Uri
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.nio.charset.Charset

val String?.urlEncoded: String
    @Throws(UnsupportedEncodingException::class)
    get() {
        // A null string encodes as empty, and spaces become plus signs as in form encoding.
        return if (Charset.isSupported("UTF-8")) {
            URLEncoder.encode(this ?: "", "UTF-8")
        } else URLEncoder.encode(this ?: "")
    }

fun String?.containsCaseInsensitive(other: String?): Boolean {
    // Two nulls count as a match, but a single null never does.
    if (this == null && other == null) {
        return true
    } else if (this == null || other == null) {
        return false
    }
    return this.lowercase().contains(other.lowercase())
}

fun String?.toUri(): Uri {
    return this?.let { Uri.parse(it) } ?: Uri.EMPTY
}
