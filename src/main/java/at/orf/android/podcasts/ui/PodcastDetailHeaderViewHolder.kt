/*
 * Builds and fills the header row of the podcast detail list from a view binding: the title, the
 * info text and, when present, the cover image loaded with Glide.
 */
package at.orf.android.podcasts.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import at.orf.android.databinding.ItemPlayerPodcastHeaderBinding
import at.orf.android.podcasts.models.PodcastDetail
import com.bumptech.glide.Glide

class PodcastDetailHeaderViewHolder(
    val binding: ItemPlayerPodcastHeaderBinding
) : RecyclerView.ViewHolder(binding.root) {

    fun bind(podcastDetail: PodcastDetail, info: String?) {

        binding.apply {
            title.text = podcastDetail.title

            text.text = info

            // When there is no image or no src, the image view is left as it is.
            podcastDetail.image?.src?.let { imageUrl ->
                Glide.with(binding.root.context)
                    .load(imageUrl)
                    .into(binding.image)
            }
        }
    }

    companion object {
        fun create(parent: ViewGroup): PodcastDetailHeaderViewHolder {

            val inflater = LayoutInflater.from(parent.context)
            // The view is not attached to the parent here, because RecyclerView adds the view
            // itself.
            val binding = ItemPlayerPodcastHeaderBinding.inflate(
                inflater,
                parent,
                false
            )

            return PodcastDetailHeaderViewHolder(
                binding
            )
        }
    }

}
