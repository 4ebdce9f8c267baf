/*
 * Shows one BroadcastItem as a RecyclerView row. create inflates the row layout and wraps it in a
 * holder, and bind stores the item and fills the title, the playing indicator and the background
 * colour.
 */
package at.orf.android.player.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import at.orf.android.databinding.ItemPlayerPodcastItemBinding
import at.orf.android.ondemand.model.BroadcastItem
import at.orf.android.ondemand.model.ItemType

class PlayerPodcastItemViewHolder(private val binding: ItemPlayerPodcastItemBinding) :
    RecyclerView.ViewHolder(binding.root) {

    /**
     * Set only by bind, so bind must run before setData reads it.
     */
    private lateinit var item: BroadcastItem

    fun bind(item: BroadcastItem) {
        this.item = item

        setData()
    }

    private fun setData() {
        val context = binding.root.context

        binding.title.text = item.title
        // GONE rather than INVISIBLE, so the indicator takes no space when the item is not
        // playing.
        binding.playing.visibility = if (item.isPlaying) View.VISIBLE else View.GONE

        // single throws if no ItemType, or more than one, has this id. When type is null the
        // background is not touched, so a recycled holder can keep an earlier item's colour.
        item.type?.let { type ->
            val color =
                ItemType.values().single { itemType -> itemType.id == type }.color
            binding.root.setBackgroundColor(ContextCompat.getColor(context, color))
        }
    }

    companion object {

        fun create(parent: ViewGroup): PlayerPodcastItemViewHolder {
            // attachToRoot is false because the RecyclerView attaches the row itself, while
            // passing parent still gives the row its layout params.
            val binding = ItemPlayerPodcastItemBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
            return PlayerPodcastItemViewHolder(binding)
        }
    }
}
