/*
 * Lists broadcast item categories, each pairing the short code stored in BroadcastItem.type with a
 * color resource.
 */
package at.orf.android.ondemand.model

import androidx.annotation.ColorRes
import at.orf.android.R

enum class ItemType(val id: String,
					@ColorRes val color: Int) {
    /**
     * Ids must stay unique because itemType looks them up with single. News, easy news, traffic
     * and weather share the itemNews color.
     */
    NEWS("N", R.color.itemNews),
    NEWS_EASY("NE", R.color.itemNews),
    TRAFFIC("NV", R.color.itemNews),
    WEATHER("NW", R.color.itemNews),
    MUSIC("M", R.color.colorPrimaryLight),
    ARCHIVE("A", R.color.itemDefault),
    CONTRIBUTION("B", R.color.colorAccent),
    COMEDY("BC", R.color.itemComedy),
    BP("BP", R.color.itemDefault),
    NOISE("G", R.color.itemDefault),
    JINGLE("J", R.color.itemDefault),
    OTHER("S", R.color.itemDefault),
    AD("W", R.color.itemDefault),
    POD("POD", R.color.colorPrimaryLight),
    SPORT("NS", R.color.itemSport),
    DJ("DJ", R.color.colorAccent),
    PR("PR", R.color.colorAccent);
}
