/*
 * Position 0 is a title row without data, so every broadcast sits one position lower: getItemCount
 * adds one and onBindViewHolder reads broadcasts[position - 1]. Each broadcast row keeps the
 * Broadcast it was last bound to, and the click listener set once when the holder is made reads
 * that field, so a reused row reports the broadcast it shows now, together with its broadcastDay
 * and selected flag.
 */
package at.orf.android.ondemand.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import at.orf.android.R
import at.orf.android.databinding.ItemOndemandBroadcastBinding
import at.orf.android.databinding.ItemOndemandTitleBinding
import at.orf.android.ondemand.model.Broadcast
import at.orf.android.util.stripHTML

/**
 * A title row, then one row per broadcast of the day. Only broadcasts that are on demand and have
 * a programKey report a tap.
 */
class BroadcastsAdapter(
    private val broadcasts: List<Broadcast>,
    private val clickCallback: (broadcastId: Int, programKey: String, broadcastDay: Int, isSelected: Boolean) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Layout ids as view types, so a holder of the other on-demand adapter is never reused here.
    private val TYPE_TITLE = R.layout.item_ondemand_title
    private val TYPE_BROADCAST = R.layout.item_ondemand_broadcast

    /**
     * With three broadcasts, positions 0 to 3 give the title, then broadcasts 0, 1 and 2.
     */
    override fun getItemViewType(position: Int) = if (position == 0) TYPE_TITLE else TYPE_BROADCAST

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_TITLE -> object : RecyclerView.ViewHolder(ItemOndemandTitleBinding.inflate(inflater, parent, false).root) {}
            else -> BroadcastViewHolder(ItemOndemandBroadcastBinding.inflate(inflater, parent, false))
        }
    }

    /**
     * The title holder is not a BroadcastViewHolder, so position 0 binds nothing; position 2 binds
     * broadcasts[1].
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? BroadcastViewHolder)?.bind(broadcasts[position - 1])
    }

    /**
     * Even an empty list gives one item, the title row.
     */
    override fun getItemCount() = broadcasts.size + 1

    inner class BroadcastViewHolder(val binding: ItemOndemandBroadcastBinding) : RecyclerView.ViewHolder(binding.root) {
        private var broadcast: Broadcast? = null

        init {
            binding.root.setOnClickListener {
                broadcast?.let { broadcast ->
                    val programKey = broadcast.programKey
                    if (broadcast.isOnDemand && programKey != null) {
                        clickCallback(broadcast.id, programKey, broadcast.broadcastDay, broadcast.selected)
                    }
                }
            }
        }

        fun bind(broadcast: Broadcast) {
            this.broadcast = broadcast
            // startISO as 24-hour time, e.g. 05:00; a null start clears the text.
            binding.time.text = broadcast.startISO?.toString("HH:mm")
            binding.title.text = broadcast.title
            // The subtitle wins over the description; HTML is stripped and outer whitespace
            // trimmed, and when both are null the text is cleared.
            binding.description.text = (broadcast.subtitle ?: broadcast.description)?.stripHTML()?.trim()
            binding.playing.visibility = if (broadcast.selected) View.VISIBLE else View.GONE
            // Broadcasts that are not on demand are drawn at half opacity, and their taps are
            // ignored.
            binding.root.alpha = if (broadcast.isOnDemand) 1f else .5f
        }
    }
}
