/*
 * Shows one broadcast item search hit as two text blocks: a coloured, sized content text and a
 * time text. bind stores the hit's item, then chooses a layout by item type and sets the row's
 * opacity. The click listener passes on that stored item, so a click reports the last bound hit.
 */
package at.orf.android.search.ui

import android.text.Spannable
import android.text.style.ImageSpan
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.ColorRes
import androidx.recyclerview.widget.RecyclerView
import at.orf.android.R
import at.orf.android.databinding.ItemSearchResultBinding
import at.orf.android.ondemand.model.ItemType
import at.orf.android.search.models.BroadcastSearch
import at.orf.android.search.models.Hit
import at.orf.android.util.TypoStringBuilder

class SearchBroadcastItemViewHolder(val binding: ItemSearchResultBinding,
                                    private val clickCallback: (BroadcastSearch) -> Unit) : RecyclerView.ViewHolder(binding.root) {
    /**
     * Null until bind runs; clicks before then are ignored.
     */
    private var broadcastItem: BroadcastSearch? = null

    init {
        // Registered once per holder, it reads broadcastItem at click time, so a recycled holder
        // reports the hit it currently shows.
        binding.root.setOnClickListener { broadcastItem?.also(clickCallback) }
    }

    fun bind(data: Hit) {
        broadcastItem = data.data
        toggleTypes()
        toggleAlpha()
    }

    /**
     * If the start time or the on-demand flag is null, alpha is left unchanged.
     */
    private fun toggleAlpha() {
        // Items that are in the future or not available on demand are dimmed
        broadcastItem?.startISO?.let { start ->
            broadcastItem?.isOnDemand?.also { onDemand ->
                binding.rootLayout.alpha = if (!start.isAfterNow && onDemand) 1f else .5f
            }
        }
    }

    private fun toggleTypes() {
        // Compares the item's type with ItemType ids; six types go to the contribution layout,
        // music gets its own, and anything else, a null type included, uses the fallback.
        when (broadcastItem?.type) {
            ItemType.NEWS.id,
            ItemType.NEWS_EASY.id,
            ItemType.CONTRIBUTION.id,
            ItemType.PR.id,
            ItemType.SPORT.id,
            ItemType.DJ.id -> broadcastItemContribution()
            ItemType.MUSIC.id -> broadcastItemMusic()
            else -> broadcastItemOther()
        }
    }

    private fun broadcastItemContribution() {
        // Nothing is set unless both the item title and its broadcast title are non-null.
        broadcastItem?.title?.also { title ->
            broadcastItem?.broadcast?.title?.also { broadcastTitle ->
                setContent(title, R.color.colorPrimaryText, broadcastTitle, R.color.colorPrimaryText, false)
                setTime()
            }
        }
    }

    private fun broadcastItemMusic() {
        // Needs interpreter, title and broadcast title; shows "interpreter - title" in the
        // transparent colour with a music icon, and only the date without the time.
        broadcastItem?.interpreter?.also { interpreter ->
            broadcastItem?.title?.also { title ->
                broadcastItem?.broadcast?.title?.also { broadcastTitle ->
                    setContent("$interpreter - $title", R.color.colorPrimaryTextTransparent, broadcastTitle, R.color.colorPrimaryText, true)
                    setTime(false)
                }
            }
        }
    }

    private fun broadcastItemOther() {
        broadcastItem?.title?.also { title ->
            broadcastItem?.broadcast?.title?.also { broadcastTitle ->
                setContent(title, R.color.colorPrimaryText, broadcastTitle, R.color.colorPrimaryText, false)
                setTime()
            }
        }
    }

    /**
     * Builds the content text: the title at font_size_28, then, for a non-empty subtitle, an empty
     * line and the bold subtitle at font_size_32.
     */
    private fun setContent(title: String, @ColorRes resTitleColor: Int,
                           subtitle: String, @ColorRes resSubtitleColor: Int,
                           addMusicIcon: Boolean) {
        val context = itemView.context
        val typoStringBuilder = TypoStringBuilder(context)
                .append(if (addMusicIcon) {
                    " $title"
                } else {
                    title
                }).color(resTitleColor)
                .fontSize(R.dimen.font_size_28)

        if ("" != subtitle) {
            typoStringBuilder.appendEmptyLine()
                    .append(subtitle)
                    .color(resSubtitleColor).bold()
                    .fontSize(R.dimen.font_size_32)
        }
        val spannable = typoStringBuilder.build()
        if (addMusicIcon) {
            spannable.setSpan(ImageSpan(context, R.drawable.ic_music_note_yellow_18dp, ImageSpan.ALIGN_BASELINE), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        binding.content.text = spannable
    }

    /**
     * Writes the start as an optional "HH:mm " line followed by the weekday, day and month; music
     * items pass false and show only the date.
     */
    private fun setTime(withTime: Boolean = true) {
        val typoStringBuilder = TypoStringBuilder(itemView.context)
        if (withTime) {
            typoStringBuilder.append(broadcastItem?.startISO?.toString("HH:mm "))
                    .color(R.color.colorPrimaryText)
                    .fontSize(R.dimen.font_size_28)
                    .appendEmptyLine()
        }

        typoStringBuilder.append(broadcastItem?.startISO?.toString("EE, d.MM."))
                .color(R.color.colorPrimaryText)
                .fontSize(R.dimen.font_size_28)
        binding.time.text = typoStringBuilder.build()
    }

    companion object {

        fun create(parent: ViewGroup, clickCallback: (BroadcastSearch) -> Unit): SearchBroadcastItemViewHolder {
            // attachToRoot is false because the RecyclerView attaches item views itself.
            val binding = ItemSearchResultBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return SearchBroadcastItemViewHolder(binding, clickCallback)
        }
    }
}
