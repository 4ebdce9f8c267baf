/*
 * Feeds a list of menu items to a RecyclerView and picks one of two row layouts for each item from
 * its fullRow flag. The layout resource id also serves as the view type, so getItemViewType,
 * onCreateViewHolder and onBindViewHolder must all handle the same two ids.
 */
package at.orf.android.more.ui

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import at.orf.android.R
import at.orf.android.more.models.MoreMenuItem

class MoreAdapter(
    private val dataSet: List<MoreMenuItem>,
    private val clickCallback: (MoreMenuItem) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Only the two layout ids returned by getItemViewType reach this method; any other view type
     * throws IllegalArgumentException.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            R.layout.item_more_grid -> MoreGridViewHolder.create(parent, clickCallback)
            R.layout.item_more_full_row -> MoreFullRowViewHolder.create(parent, clickCallback)
            else -> throw IllegalArgumentException("unknown view type $viewType")
        }
    }

    /**
     * Each cast matches the holder built for the same view type in onCreateViewHolder. A view type
     * with no branch here would leave its holder unbound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            R.layout.item_more_grid -> {
                (holder as MoreGridViewHolder).bind(dataSet[position])
            }
            R.layout.item_more_full_row -> {
                (holder as MoreFullRowViewHolder).bind(dataSet[position])
            }
        }
    }

    override fun getItemCount() = dataSet.size

    /**
     * For example, an item with fullRow = true maps to item_more_full_row, and fullRow = false
     * maps to item_more_grid.
     */
    override fun getItemViewType(position: Int): Int {
        return if (dataSet[position].fullRow) {
            R.layout.item_more_full_row
        } else {
            R.layout.item_more_grid
        }
    }
}
