/*
 * Feeds search hits to a RecyclerView and picks one of two view holders for each hit from the
 * hit's entity string. getItemViewType picks the type, onCreateViewHolder builds the matching
 * holder with the click callback, and onBindViewHolder casts the holder back and binds the hit at
 * that position.
 */
package at.orf.android.search.ui

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import at.orf.android.search.models.BroadcastSearch
import at.orf.android.search.models.Hit

class SearchAdapter(
        private val items: List<Hit>,
        private val clickCallback: (BroadcastSearch) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var TYPE_BROADCAST = 0
    private val TYPE_BROADCAST_ITEM = 1


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewType = getItemViewType(position)
        when {
            // The casts hold because onCreateViewHolder built the holder for this same view type.
            viewType == TYPE_BROADCAST -> (holder as SearchBroadcastViewHolder).bind(items[position])
            viewType == TYPE_BROADCAST_ITEM -> (holder as SearchBroadcastItemViewHolder).bind(items[position])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when {
            viewType == TYPE_BROADCAST -> SearchBroadcastViewHolder.create(parent, clickCallback)
            viewType == TYPE_BROADCAST_ITEM -> SearchBroadcastItemViewHolder.create(parent, clickCallback)
            else -> throw IllegalArgumentException("unknown view type $viewType")
        }
    }

    override fun getItemViewType(position: Int): Int {
        // A null data, a null entity or an unrecognised entity falls back to the broadcast layout.
        return when (items[position].data?.entity) {
            "Broadcast" -> TYPE_BROADCAST
            "BroadcastItem" -> TYPE_BROADCAST_ITEM
            else -> TYPE_BROADCAST
        }
    }

    override fun getItemCount() = items.size
}
