package at.orf.android.favorites.repository

import android.content.SharedPreferences
import at.orf.android.favorites.model.FavoriteSong
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * All favorites sit as one JSON list under a single preference key, and every change rewrites the
 * whole list.
 */
class FavoritesRepository(
    private val gson: Gson,
    private val sharedPreferences: SharedPreferences
) {

    companion object {
        private const val FAVORITES_STORE = "FAVORITES_STORE"
    }

    fun getFavorites(): List<FavoriteSong> {
        val json = sharedPreferences.getString(FAVORITES_STORE, null) ?: return emptyList()
        // The TypeToken carries the element type; a bare List would make Gson return maps instead
        // of FavoriteSong.
        return gson.fromJson(json, object : TypeToken<List<FavoriteSong>>() {}.type)
    }

    /**
     * Adds the song, or removes it when a song with its id is kept already. Returns true when the
     * song is a favorite afterwards.
     */
    fun addFavorite(favoriteSong: FavoriteSong): Boolean {
        val favorites = getFavorites().toMutableList()
        // removeAll is true when something was removed, so added means no song had this id.
        val added = favorites.removeAll { it.id == favoriteSong.id }.not()
        if (added) {
            favorites.add(favoriteSong)
        }
        // apply writes to disk later, but the in-memory preferences change at once, so a following
        // getFavorites sees it.
        sharedPreferences.edit().putString(FAVORITES_STORE, gson.toJson(favorites)).apply()
        return added
    }

    fun hasFavoriteWithId(id: Int): Boolean {
        return getFavorites().any { it.id == id }
    }
}
