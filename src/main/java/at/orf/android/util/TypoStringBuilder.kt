/*
 * Builds a SpannableStringBuilder by appending text and styling the piece added last. start marks
 * where the latest append began. Each style call spans from start to the current end and returns
 * the builder, so the calls chain.
 */
package at.orf.android.util

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.core.content.ContextCompat

/**
 * Builds styled text piece by piece: color, fontSize and bold style the piece appended last.
 */
class TypoStringBuilder(private val context: Context) {
    private val builder = SpannableStringBuilder()
    /**
     * Only append moves start; appendEmptyLine does not, so a style set after an empty line also
     * covers that newline.
     */
    private var start = 0

    fun append(text: CharSequence?): TypoStringBuilder {
        start = builder.length
        // A null text appends nothing but still moves start to the end, so styles that follow
        // cover no characters.
        builder.append(text ?: "")
        return this
    }

    fun appendEmptyLine(): TypoStringBuilder {
        builder.append("\n")
        return this
    }

    fun color(@ColorRes color: Int) = span(ForegroundColorSpan(ContextCompat.getColor(context, color)))

    fun fontSize(@DimenRes size: Int) = span(AbsoluteSizeSpan(context.resources.getDimensionPixelSize(size)))

    fun bold() = span(StyleSpan(Typeface.BOLD))

    /**
     * Returns the live builder, not a copy, so later appends change text that has already been
     * returned.
     */
    fun build() = builder

    private fun span(span: Any): TypoStringBuilder {
        // EXCLUSIVE_EXCLUSIVE keeps text appended later from taking on the style; for example,
        // append("A").bold().append("B") makes only A bold.
        builder.setSpan(span, start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return this
    }
}
