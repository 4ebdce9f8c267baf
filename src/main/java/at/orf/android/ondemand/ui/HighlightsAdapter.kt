/*
 * Position 0 is a title row, so highlights are shifted by one: getItemCount adds one and
 * onBindViewHolder reads highlights[position - 1]. Each highlight row keeps the Highlight last
 * bound to it, and the click listener made with the holder reads that field, so a reused row
 * reports the highlight it shows now. Taps on highlights lacking a programKey or a broadcastDay do
 * nothing.
 */
package at.orf.android.ondemand.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import at.orf.android.R
import at.orf.android.databinding.ItemHighlightBinding
import at.orf.android.databinding.ItemHighlightTitleBinding
import at.orf.android.ondemand.models.Highlight
import at.orf.android.util.stripHTML
import com.bumptech.glide.Glide

/**
 * A title row, then one row per highlight. A tap hands on programKey, broadcastDay and the
 * highlight's id, which is the item to start from when the highlight is a broadcast item.
 */
class HighlightsAdapter(
    private val highlights: List<Highlight>,
    private val clickCallback: (programKey: String, broadcastDay: Int, itemId: Int) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Layout ids as view types, so a holder of the other on-demand adapter is never reused here.
    private val TYPE_TITLE = R.layout.item_highlight_title
    private val TYPE_HIGHLIGHT = R.layout.item_highlight

    override fun getItemViewType(position: Int) = if (position == 0) TYPE_TITLE else TYPE_HIGHLIGHT

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_TITLE -> object : RecyclerView.ViewHolder(ItemHighlightTitleBinding.inflate(inflater, parent, false).root) {}
            else -> HighlightViewHolder(ItemHighlightBinding.inflate(inflater, parent, false))
        }
    }

    /**
     * Only a HighlightViewHolder binds, so the title row at position 0 gets no data; position 1
     * binds highlights[0].
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? HighlightViewHolder)?.bind(highlights[position - 1])
    }

    /**
     * The title row is counted even when there are no highlights.
     */
    override fun getItemCount() = highlights.size + 1

    inner class HighlightViewHolder(val binding: ItemHighlightBinding) : RecyclerView.ViewHolder(binding.root) {
        private var highlight: Highlight? = null

        init {
            binding.root.setOnClickListener {
                highlight?.let { highlight ->
                    val programKey = highlight.programKey
                    // Copied into locals so the null check lets both pass to the callback as
                    // non-null values.
                    val broadcastDay = highlight.broadcastDay
                    if (programKey != null && broadcastDay != null) {
                        clickCallback(programKey, broadcastDay, highlight.id)
                    }
                }
            }
        }

        fun bind(highlight: Highlight) {
            this.highlight = highlight
            binding.title.text = highlight.title
            binding.description.text = highlight.text?.stripHTML()?.trim()
            // Only the first version of the first image is loaded; when either list is null or
            // empty, or the path is null, no load starts.
            highlight.images?.firstOrNull()?.versions?.firstOrNull()?.path?.let { url ->
                Glide.with(binding.root.context).load(url).into(binding.image)
            }
        }
    }
}
