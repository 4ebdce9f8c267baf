/*
 * Feeds a fixed list of podcasts into a RecyclerView, giving every row holder the same click
 * callback and binding each position to the matching list entry.
 */
package at.orf.android.podcasts.ui

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import at.orf.android.podcasts.models.Podcast

class PodcastsAdapter(private val dataSet: List<Podcast>, private val clickCallback: (feedUrl: String, spotifyUrl: String?, info: String?) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The cast holds because onCreateViewHolder only ever creates PodcastViewHolder rows.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as PodcastViewHolder).bind (dataSet[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return PodcastViewHolder.create(parent, clickCallback)
    }

    override fun getItemCount(): Int {
        return dataSet.size
    }
}
