/*
 * Converts an HTML string to plain text, dropping tags and decoding entities.
 */
package at.orf.android.util

import androidx.core.text.HtmlCompat

fun String.stripHTML() : String = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
