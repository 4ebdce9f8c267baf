/*
 * Shows a menu item as one underlined title that spans a grid row and passes taps on the row to
 * the callback. create inflates the layout and init sets the click listener once per holder. bind
 * swaps in the current item, so a recycled holder reports the item it now shows.
 */
package at.orf.android.more.ui

import android.graphics.Paint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import at.orf.android.databinding.ItemMoreFullRowBinding
import at.orf.android.more.models.MoreMenuItem

class MoreFullRowViewHolder(
    private val binding: ItemMoreFullRowBinding,
    private val clickCallback: (item: MoreMenuItem) -> Unit
) : RecyclerView.ViewHolder(binding.root) {

    /**
     * Set only by bind, which must run before the row can be clicked.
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
    }

    private fun setTitle() {
        binding.title.text = moreMenuItem.title
        // The OR adds the underline flag and keeps the other paint flags. Binding the holder again
        // leaves the flag set.
        binding.title.paintFlags = binding.title.paintFlags or Paint.UNDERLINE_TEXT_FLAG
    }

    companion object {
        /**
         * Inflates without attaching to the parent, because RecyclerView attaches the item view
         * itself.
         */
        fun create(
            parent: ViewGroup,
            clickCallback: (item: MoreMenuItem) -> Unit
        ): MoreFullRowViewHolder {
            return MoreFullRowViewHolder(
                ItemMoreFullRowBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                ),
                clickCallback
            )
        }
    }
}
