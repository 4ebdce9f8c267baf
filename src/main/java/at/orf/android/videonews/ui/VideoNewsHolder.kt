/*
 * Binds one VideoNews to an item layout: it sets the title text, loads the image src through Glide
 * and reports the bound videoUrl when the row is clicked.
 */
package at.orf.android.videonews.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import at.orf.android.databinding.ItemVideoNewsBinding
import at.orf.android.videonews.models.VideoNews
import com.bumptech.glide.Glide

class VideoNewsHolder(private val binding: ItemVideoNewsBinding,
                      private val clickCallback: (String) -> Unit) :
        RecyclerView.ViewHolder(binding.root) {

    /**
     * Must be assigned by bind before any click, because the listener reads it.
     */
    private lateinit var videoNews: VideoNews

    init {
        // Set once per holder and reads the current field, so after recycling a click reports the
        // most recently bound item.
        binding.root.setOnClickListener {
            clickCallback(videoNews.videoUrl)
        }
    }

    fun getBinding() = binding

    fun bind(videoNews: VideoNews) {
        this.videoNews = videoNews
        setTitle()
        setImage()
    }

    private fun setTitle() {
        binding.title.text = videoNews.title
    }

    private fun setImage() {
        Glide.with(itemView.context)
                .load(videoNews.image?.src)
                .into(binding.image)
    }

    companion object {
        fun create(parent: ViewGroup, clickCallback: (String) -> Unit) =
                VideoNewsHolder(ItemVideoNewsBinding.inflate(
                        LayoutInflater.from(parent.context),
                        parent, false), clickCallback)
    }
}
