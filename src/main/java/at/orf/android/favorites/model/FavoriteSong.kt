/*
 * A kept song: a broadcast item plus the id favorites match on.
 */
package at.orf.android.favorites.model

import at.orf.android.ondemand.model.BroadcastItem

data class FavoriteSong(
    val id: Int,
    val item: BroadcastItem
)
