/*
 * Shows one podcast as a list row. The adapter calls create for each new row and bind for each
 * position, and bind stores the podcast and loads its image. The click listener is set once in
 * init and reads whichever podcast is stored when the row is clicked.
 */
package at.orf.android.podcasts.ui

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import at.orf.android.databinding.ItemPodcastBinding
import at.orf.android.podcasts.models.Podcast

import com.bumptech.glide.Glide

class PodcastViewHolder(val binding: ItemPodcastBinding, clickCallback: (feedUrl: String, spotifyUrl: String?, info: String?) -> Unit) : RecyclerView.ViewHolder(binding.root) {
    private var podcast: Podcast? = null

    companion object {
        fun create(parent: ViewGroup, clickCallback: (feedUrl: String, spotifyUrl: String?, info: String?) -> Unit): PodcastViewHolder {
            val binding = ItemPodcastBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return PodcastViewHolder(binding, clickCallback)
        }
    }

    init {
        binding.root.setOnClickListener {
            // Clicks on a row with no podcast or no feed URL do nothing, while the Spotify URL and
            // info may be passed on as null.
            podcast?.getXmlFeedUrl()?.let { feedUrl ->
                clickCallback.invoke(feedUrl, podcast?.getSpotifyUrl(), podcast?.info)
            }
        }
    }

    fun bind(podcast: Podcast?) {
        this.podcast = podcast
        loadImage()
    }

    /**
     * Without an image source Glide clears the view, so a recycled holder never keeps the previous
     * podcast's image.
     */
    private fun loadImage() {
        Glide.with(binding.root.context).load(podcast?.image?.src).into(binding.image)
    }
}
