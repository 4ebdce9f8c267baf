/*
 * Shows one podcast as a RecyclerView list whose first row is a header with the podcast detail and
 * info text, followed by one row per episode. Layout resource ids serve as view types:
 * getItemViewType picks the type by position, and onCreateViewHolder and onBindViewHolder switch
 * on it. Episode clicks go to the callback passed in.
 */
package at.orf.android.podcasts.ui

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import at.orf.android.R
import at.orf.android.podcasts.models.Episode
import at.orf.android.podcasts.models.PodcastDetail

class PodcastDetailAdapter(
    private val podcastDetail: PodcastDetail,
    private val info: String?,
    private val dataSet: List<Episode>,
    private val clickCallback: (episode: Episode) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private val TYPE_HEADER = R.layout.item_player_podcast_header
        private val TYPE_ITEM = R.layout.item_player_podcast_item
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            TYPE_HEADER -> {
                (holder as PodcastDetailHeaderViewHolder).bind(podcastDetail, info)
            }
            TYPE_ITEM -> {
                (holder as PodcastDetailViewHolder).bind(dataSet[position - 1])
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_HEADER -> {
                PodcastDetailHeaderViewHolder.create(parent)
            }
            TYPE_ITEM -> {
                PodcastDetailViewHolder.create(parent, clickCallback)
            }

            else -> throw IllegalArgumentException("unknown view type $viewType")
        }
    }

    /**
     * Only position 0 is the header, and every other position is an episode row.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            TYPE_HEADER
        } else {
            TYPE_ITEM
        }
    }

    /**
     * The count is the episode list size plus one slot for the header.
     */
    override fun getItemCount(): Int {
        return dataSet.size + 1
    }

}
