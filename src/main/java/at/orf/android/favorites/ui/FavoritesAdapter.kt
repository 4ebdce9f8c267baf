/*
 * Shows the favorites it was given, one FavoriteViewHolder per song in list order; it keeps that
 * list and offers no way to replace it.
 */
package at.orf.android.favorites.ui

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import at.orf.android.favorites.model.FavoriteSong

class FavoritesAdapter(private val dataSet: List<FavoriteSong>) : RecyclerView.Adapter<FavoriteViewHolder>() {

    override fun onBindViewHolder(holder: FavoriteViewHolder, position: Int) {
        holder.bind(dataSet[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FavoriteViewHolder {
        return FavoriteViewHolder.create(parent)
    }

    override fun getItemCount(): Int {
        return dataSet.size
    }
}
