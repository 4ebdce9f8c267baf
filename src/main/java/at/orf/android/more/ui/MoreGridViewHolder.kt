/*
 * Shows a menu item as a grid cell with a title and an optional icon and passes taps on the cell
 * to the callback. create inflates the layout and init attaches the click listener once per
 * holder. bind stores the current item and then fills in the title and icon, so a recycled holder
 * reports the item it now shows.
 */
package at.orf.android.more.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import at.orf.android.databinding.ItemMoreGridBinding
import at.orf.android.more.models.MoreMenuItem
import com.bumptech.glide.Glide

class MoreGridViewHolder(
    private val binding: ItemMoreGridBinding,
    private val clickCallback: (item: MoreMenuItem) -> Unit
) : RecyclerView.ViewHolder(binding.root) {

    /**
     * Set only by bind, which must run before the cell can be clicked.
     */
    private lateinit var moreMenuItem: MoreMenuItem

    init {
        binding.root.setOnClickListener {
            clickCallback(moreMenuItem)
        }
    }

    fun bind(moreMenuItem: MoreMenuItem) {
        this.moreMenuItem = moreMenuItem
        setTitle()
        setIcon()
    }

    private fun setIcon() {
        // Glide loads the drawable resource into the icon view. When iconResId is null, no load is
        // started.
        moreMenuItem.iconResId?.let { resId ->
            Glide
                .with(binding.root.context)
                .load(resId)
                .into(binding.icon)
        }
    }

    private fun setTitle() {
        binding.title.text = moreMenuItem.title
    }

    companion object {
        /**
         * Inflates without attaching to the parent, because RecyclerView adds the item view
         * itself.
         */
        fun create(
            parent: ViewGroup,
            clickCallback: (item: MoreMenuItem) -> Unit
        ): MoreGridViewHolder {
            return MoreGridViewHolder(
                ItemMoreGridBinding.inflate(LayoutInflater.from(parent.context), parent, false),
                clickCallback
            )
        }
    }
}
