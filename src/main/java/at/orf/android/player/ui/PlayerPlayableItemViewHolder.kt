/*
 * A recycled row for a broadcast item that can be played on click. It shows start time and title,
 * colours the background from the ItemType whose id matches the item's type, and uses the
 * secondary text colour for contribution, PR, sport and DJ items. That colour is applied to the
 * time, the title and the play button's tint alike. bind stores the item first, and the click
 * listener set in init passes that stored item to the callback.
 */
package at.orf.android.player.ui

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView

import at.orf.android.R
import at.orf.android.databinding.ItemPlayerPlayableItemBinding
import at.orf.android.ondemand.model.BroadcastItem
import at.orf.android.ondemand.model.ItemType

class PlayerPlayableItemViewHolder(
    private val binding: ItemPlayerPlayableItemBinding,
    private val clickCallback: (BroadcastItem) -> Unit
) : RecyclerView.ViewHolder(binding.root) {

    /**
     * Must be set by bind before any click, since the listener reads it.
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

            time.text = item.startISO?.toString("HH:mm")

            title.text = item.title

            playing.visibility = View.GONE

            var textColor = ContextCompat.getColor(context, R.color.colorPrimaryText)

            if (item.type != null) {
                root.setBackgroundColor(
                    ContextCompat.getColor(
                        context, ItemType.values()
                            .single { item.type == it.id }.color
                    )
                )

                if (item.type == ItemType.CONTRIBUTION.id || item.type == ItemType.PR.id || item.type == ItemType.SPORT.id || item.type == ItemType.DJ.id) {
                    textColor = ContextCompat.getColor(context, R.color.colorSecondaryText)
                }
            }

            time.setTextColor(textColor)
            title.setTextColor(textColor)
            playButton.setTint(textColor)
        }
    }

    /**
     * Replaces the image tint with one colour for every view state.
     */
    fun ImageView.setTint(color: Int) {
        ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(color))
    }

    companion object {
        fun create(
            parent: ViewGroup,
            clickCallback: (BroadcastItem) -> Unit
        ): PlayerPlayableItemViewHolder {
            val binding =
                ItemPlayerPlayableItemBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
            return PlayerPlayableItemViewHolder(binding, clickCallback)
        }
    }
}
