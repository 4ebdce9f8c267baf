/*
 * Turns a fixed list of broadcast items into three kinds of rows, using layout resource ids as
 * view types. getItemViewType decides each row's kind, onCreateViewHolder builds the matching
 * holder, and onBindViewHolder casts the holder back by asking getItemViewType again. Podcast
 * items get their own row, and on-demand items of certain types whose start lies more than two
 * minutes in the past get a clickable playable row. Everything else is a plain row. The playable
 * check reads the current clock on every call, so an item can move from plain to playable as time
 * passes.
 */
package at.orf.android.player.ui

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import at.orf.android.R
import at.orf.android.ondemand.model.BroadcastItem
import at.orf.android.ondemand.model.ItemType

import org.joda.time.DateTime

import timber.log.Timber

class PlayerItemAdapter(
    private val items: List<BroadcastItem>,
    private val clickCallback: (BroadcastItem) -> Unit
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (items.isNotEmpty()) {
            // Logs the same playable test that getItemViewType uses, with the same results.
            Timber.d("Item: ${getItemViewType(position)}, playable: ${items[position].startISO?.isBefore(DateTime().minusMinutes(2)) ?: true && items[position].isOnDemand && (items[position].type == ItemType.BP.id || items[position].type == ItemType.CONTRIBUTION.id || items[position].type == ItemType.PR.id || items[position].type == ItemType.NEWS.id || items[position].type == ItemType.NEWS_EASY.id || items[position].type == ItemType.WEATHER.id || items[position].type == ItemType.TRAFFIC.id || items[position].type == ItemType.SPORT.id || items[position].type == ItemType.DJ.id || items[position].type == ItemType.COMEDY.id)}")
            when (getItemViewType(position)) {
                R.layout.item_player_playable_item -> (holder as PlayerPlayableItemViewHolder).bind(
                    items[position]
                )
                R.layout.item_player_item -> (holder as PlayerItemViewHolder).bind(items[position])
                R.layout.item_player_podcast_item ->
                    (holder as PlayerPodcastItemViewHolder).bind(items[position])
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        return when (viewType) {
            // Only the playable and plain holders receive the click callback, so podcast rows get
            // no click handling from here.
            R.layout.item_player_playable_item -> PlayerPlayableItemViewHolder.create(
                parent,
                clickCallback
            )
            R.layout.item_player_item -> PlayerItemViewHolder.create(
                parent,
                clickCallback
            )
            R.layout.item_player_podcast_item -> PlayerPodcastItemViewHolder.create(parent)
            else -> throw IllegalArgumentException("unknown view type $viewType")
        }
    }

    override fun getItemViewType(position: Int) = items[position].let {
        when {
            it.type == ItemType.POD.id -> R.layout.item_player_podcast_item
            // The elvis binds tighter than &&, so a missing start counts as started. Example: with
            // the clock at 10:05, a start of 10:00 is before 10:03 and qualifies, but a start of
            // 10:04 does not and gives a plain row.
            it.startISO?.isBefore(DateTime().minusMinutes(2)) ?: true && it.isOnDemand && (it.type == ItemType.BP.id || it.type == ItemType.CONTRIBUTION.id || it.type == ItemType.PR.id || it.type == ItemType.NEWS.id || it.type == ItemType.NEWS_EASY.id || it.type == ItemType.WEATHER.id || it.type == ItemType.TRAFFIC.id || it.type == ItemType.SPORT.id || it.type == ItemType.DJ.id || it.type == ItemType.COMEDY.id) -> R.layout.item_player_playable_item
            else -> R.layout.item_player_item
        }
    }

    override fun getItemCount() = items.size
}
