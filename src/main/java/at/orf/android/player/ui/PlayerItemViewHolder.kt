/*
 * A recycled row for a broadcast item that is not offered as playable. It shows interpreter and
 * title, a start time for certain on-demand types, and a background colour taken from the matching
 * ItemType. bind stores the item before filling the views, and the click listener set once in init
 * reads whatever item was bound last. The title's line limit is chosen from how long the
 * interpreter text is compared with the interpreter view's width.
 */
package at.orf.android.player.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import at.orf.android.R
import at.orf.android.databinding.ItemPlayerItemBinding
import at.orf.android.ondemand.model.BroadcastItem
import at.orf.android.ondemand.model.ItemType

class PlayerItemViewHolder(
    private val binding: ItemPlayerItemBinding,
    private val clickCallback: (BroadcastItem) -> Unit
) : RecyclerView.ViewHolder(binding.root) {

    /**
     * Must be set by bind before a click arrives, otherwise reading it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var item: BroadcastItem

    init {
        binding.root.setOnClickListener {
            clickCallback(item)
        }
    }

    fun bind(item: BroadcastItem) {
        this.item = item
        setData()
    }

    private fun setData() {
        with(binding) {
            val context = root.context

            interpret.text = item.interpreter

            title.text = item.title

            // Reset on every bind because holders are reused for other items.
            playing.visibility = View.GONE
            time.visibility = View.GONE

            if (item.type != null) {
                if (item.isOnDemand && (item.type == ItemType.BP.id || item.type == ItemType.CONTRIBUTION.id || item.type == ItemType.PR.id || item.type == ItemType.NEWS.id || item.type == ItemType.NEWS_EASY.id || item.type == ItemType.WEATHER.id || item.type == ItemType.TRAFFIC.id || item.type == ItemType.SPORT.id || item.type == ItemType.DJ.id || item.type == ItemType.COMEDY.id)) {
                    time.visibility = View.VISIBLE
                    // A missing start leaves the time text null.
                    time.text = item.startISO?.toString("HH:mm")
                }

                // A type that no ItemType id matches gets the default item colour.
                root.setBackgroundColor(
                    ContextCompat.getColor(
                        context, ItemType.values()
                            .singleOrNull { item.type == it.id }?.color ?: R.color.itemDefault
                    )
                )
            }

            setInterpretLineHeight()
        }
    }

    private fun setInterpretLineHeight() {
        // Without an interpreter line the title may use three lines.
        if (item.interpreter.isNullOrEmpty()) {
            binding.interpret.visibility = View.GONE
            binding.title.maxLines = 3
        } else {
            val interpret = binding.interpret
            interpret.visibility = View.VISIBLE

            // Rough estimate of how many characters fit into the interpreter line
            val availableChars = interpret.measuredWidth / 27

            if (item.interpreter.toString().length > availableChars) {
                binding.title.maxLines = 1
            } else {
                binding.title.maxLines = 2
            }
        }
    }

    companion object {
        fun create(
            parent: ViewGroup,
            clickCallback: (BroadcastItem) -> Unit
        ): PlayerItemViewHolder {
            val binding =
                ItemPlayerItemBinding.inflate(
                    LayoutInflater.from(parent.context), parent, false
                )
            return PlayerItemViewHolder(binding, clickCallback)
        }
    }
}
