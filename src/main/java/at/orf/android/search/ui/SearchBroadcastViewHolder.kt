/*
 * Renders one broadcast search hit as a RecyclerView row and reports taps on it. bind stores the
 * hit's broadcast and highlights in fields. It then dims or undims the row by start time and
 * on-demand availability, and fills the text views according to the broadcast state. The click
 * listener is set once in init and reads the broadcast field at tap time, so a recycled holder
 * reports whatever was bound last. create inflates the row layout without attaching it, and the
 * RecyclerView attaches it later.
 */
package at.orf.android.search.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.ColorRes
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import at.orf.android.R
import at.orf.android.databinding.ItemSearchResultBinding
import at.orf.android.search.models.BroadcastSearch
import at.orf.android.search.models.Highlights
import at.orf.android.search.models.Hit
import at.orf.android.util.TypoStringBuilder

class SearchBroadcastViewHolder(val binding: ItemSearchResultBinding, private val clickCallback: ((BroadcastSearch) -> Unit)) : RecyclerView.ViewHolder(binding.root) {

    /**
     * Null until the first bind; while it is null, taps are ignored by the listener in init.
     */
    private var broadcast: BroadcastSearch? = null
    private var highlights: Highlights? = null
    /**
     * State codes that toggleStates compares against the broadcast's state field.
     */
    val SCHEDULED = "S"
    val PLAYING = "P"
    val COMPLETED = "C"

    init {
        binding.root.setOnClickListener {
            broadcast?.let { clickCallback.invoke(it) }
        }
    }

    fun bind(data: Hit) {
        broadcast = data.data
        highlights = data.highlights

        toggleAlpha()
        toggleStates()
    }

    private fun toggleAlpha() {
        if (broadcast?.startISO != null && broadcast?.isOnDemand != null) {
            broadcast?.let {
                // Full opacity only when the start is now or in the past and the broadcast is on
                // demand; a future start or isOnDemand false gives 0.5. If either value is null,
                // alpha is left as it was, which on a recycled row is the previous item's value.
                if (!it.startISO!!.isAfterNow && it.isOnDemand!!) {
                    binding.rootLayout.alpha = 1.0F
                } else {
                    binding.rootLayout.alpha = 0.5F
                }
            }
        }
    }

    private fun toggleStates() {
        // Scheduled and playing or completed differ only in the flag passed to setTime; any other
        // state, including null, leaves both text views untouched.
        when (broadcast?.state) {
            SCHEDULED -> {
                broadcastScheduled()
            }
            PLAYING, COMPLETED -> {
                broadcastNormal()
            }
        }
    }

    private fun broadcastNormal() {
        // Copied to a local so the smart casts after the null checks hold, which the mutable
        // property would not allow.
        val broadcast = broadcast
        if (broadcast?.title != null && broadcast.subtitle != null) {
            val title  = broadcast.title
            val subtitle  = broadcast.subtitle
            setContent(title, R.color.colorPrimaryText, subtitle, R.color.colorPrimaryText)
            setTime()
        }
    }

    private fun broadcastScheduled() {
        val broadcast = broadcast
        if (broadcast?.title != null && broadcast.subtitle != null) {
            val title  = broadcast.title
            val subtitle  = broadcast.subtitle
            setContent(title, R.color.colorPrimaryText, subtitle, R.color.colorPrimaryText)
            setTime(true)
        }
    }

    private fun setContent(title: String, @ColorRes subtitleColor: Int, subtitle: String, titleColor: Int) {
        val typoTitle = TypoStringBuilder(itemView.context)
            .append(title)
            .color(titleColor)
            .bold()
            .fontSize(R.dimen.font_size_35)
            .fontSize(R.dimen.font_size_32)

        // The subtitle line is added only when highlights exist but carry no title highlight and
        // the subtitle is non-empty; it is parsed as HTML, reduced to plain text and trimmed.
        if (highlights != null && highlights?.title == null && subtitle != "") {
            typoTitle
                .appendEmptyLine()
                .append(HtmlCompat.fromHtml(subtitle, HtmlCompat.FROM_HTML_MODE_COMPACT).toString().trim())
                .color(subtitleColor)
                .fontSize(R.dimen.font_size_24)
        }

        binding.content.text = typoTitle.build()
    }

    private fun setTime(isScheduled: Boolean = false) {
        val styleTimeRes = when (isScheduled) {
            true -> R.color.colorPrimaryText
            false -> R.color.colorPrimaryText
        }

        // The Joda pattern gives a short weekday name, the day without a leading zero and a
        // two-digit month, each followed by a dot.
        val typoTime = TypoStringBuilder(itemView.context)
            .append(broadcast?.startISO?.toString("EE, d.MM."))
            .color(styleTimeRes)
            .fontSize(R.dimen.font_size_28)
        binding.time.text = typoTime.build()
    }

    companion object {
        fun create(parent: ViewGroup, clickCallback: ((BroadcastSearch) -> Unit)): SearchBroadcastViewHolder {
            return SearchBroadcastViewHolder(
                ItemSearchResultBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                ), clickCallback)
        }
    }
}
