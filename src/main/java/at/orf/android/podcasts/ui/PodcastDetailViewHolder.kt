/*
 * Holds one episode row of the podcast detail list, showing its title, duration and play state,
 * and reports clicks on the row through the callback given at creation.
 */
package at.orf.android.podcasts.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import at.orf.android.R
import at.orf.android.databinding.ItemPodcastDetailBinding
import at.orf.android.podcasts.models.Episode

class PodcastDetailViewHolder(
    val binding: ItemPodcastDetailBinding,
    clickCallback: (episode: Episode) -> Unit
) : RecyclerView.ViewHolder(binding.root) {

    private var episode: Episode? = null

    init {
        // The listener is set once and reads the episode field, so after a holder is rebound a
        // click reports the last bound episode; before any bind, nothing is called.
        binding.root.setOnClickListener {
            episode?.let {
                clickCallback(it)
            }
        }
    }

    fun bind(episode: Episode?) {
        this.episode = episode
        binding.apply {
            title.text = episode?.title
            duration.text = episode?.duration
            // Exactly one of playing and playButton is visible, and INVISIBLE keeps their space in
            // the layout.
            playing.visibility = if (episode?.isPlaying == true) View.VISIBLE else View.INVISIBLE
            playButton.visibility = if (episode?.isPlaying != true) View.VISIBLE else View.INVISIBLE
            // Paused episodes show the resume text, and all others show the playing text.
            playing.text =
                if (episode?.isPaused == true) root.context.getString(R.string.resume) else root.context.getString(
                    R.string.playing
                )
        }
    }

    companion object {
        fun create(
            parent: ViewGroup,
            clickCallback: (episode: Episode) -> Unit,
        ): PodcastDetailViewHolder {

            val inflater = LayoutInflater.from(parent.context)
            val binding = ItemPodcastDetailBinding.inflate(
                inflater,
                parent,
                false
            )

            return PodcastDetailViewHolder(
                binding,
                clickCallback
            )
        }
    }

}
