/*
 * Turns one stored favorite into a list row. create inflates the row layout, and bind can run
 * again on the same holder for another song, replacing its text and image.
 */
package at.orf.android.favorites.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import at.orf.android.R
import at.orf.android.databinding.ItemFavoritesBinding
import at.orf.android.favorites.model.FavoriteSong
import at.orf.android.models.CurrentSong
import com.bumptech.glide.Glide

class FavoriteViewHolder(val binding: ItemFavoritesBinding) : RecyclerView.ViewHolder(binding.root) {

    companion object {
        fun create(parent: ViewGroup): FavoriteViewHolder {
            // With attachToParent false the RecyclerView adds the row itself; attaching it here as
            // well would give the view a parent twice.
            val binding = ItemFavoritesBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return FavoriteViewHolder(binding)
        }
    }

    fun bind(favoriteSong: FavoriteSong) {
        // CurrentSong picks the item's image and fills the interpreter the way the player shows it.
        val song = CurrentSong(null, favoriteSong.item, false)
        binding.interpret.text = song.interpreter
        binding.title.text = song.title
        // Glide ties the load to the row's context and replaces an earlier load into the same
        // ImageView, so a reused row does not end up with the previous song's art; default_art
        // shows until the image arrives.
        Glide.with(binding.root.context)
            .load(song.itemImageUrl)
            .centerCrop()
            .placeholder(R.drawable.default_art)
            .into(binding.image)
    }
}
