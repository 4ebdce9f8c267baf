/*
 * Helpers for the player screens that decide whether a broadcast item can be played, find a
 * broadcast by time or by item, and scroll a RecyclerView; none of them keeps state.
 */
package at.orf.android.player

import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import at.orf.android.ondemand.model.Broadcast
import at.orf.android.ondemand.model.BroadcastItem
import at.orf.android.ondemand.model.ItemType
import org.joda.time.DateTime

/**
 * Only the on-demand flag and the type id are checked here, with no time rule.
 */
fun BroadcastItem.isPlayableType(): Boolean {
    return (isOnDemand &&
            (type == ItemType.BP.id
                    || type == ItemType.CONTRIBUTION.id
                    || type == ItemType.PR.id
                    || type == ItemType.NEWS.id
                    || type == ItemType.NEWS_EASY.id
                    || type == ItemType.WEATHER.id
                    || type == ItemType.TRAFFIC.id
                    || type == ItemType.SPORT.id
                    || type == ItemType.DJ.id
                    || type == ItemType.COMEDY.id))
}

/**
 * Adds a time rule to the type rule: an item with no start time passes, otherwise its start must
 * lie more than two minutes back, so an item starting at 10:00 qualifies from 10:02.
 */
fun BroadcastItem.isPlayable(): Boolean {
    return (startISO == null || startISO.isBefore(DateTime().minusMinutes(2)))
            && (isOnDemand &&
            (type == ItemType.BP.id
                    || type == ItemType.CONTRIBUTION.id
                    || type == ItemType.PR.id
                    || type == ItemType.NEWS.id
                    || type == ItemType.NEWS_EASY.id
                    || type == ItemType.WEATHER.id
                    || type == ItemType.TRAFFIC.id
                    || type == ItemType.SPORT.id
                    || type == ItemType.DJ.id
                    || type == ItemType.COMEDY.id))
}

/**
 * Finds the index of the latest item starting strictly before time. The result is 0 only when
 * items is null, and if nothing qualifies, indexOf(null) gives the first null element's index or
 * -1.
 */
fun Broadcast.getNearestPreviousBroadcastItem(time: DateTime?): Int {
    var closestBroadcastItem: BroadcastItem? = null
    items?.forEach {
        if (it?.startISO != null && it.startISO.isBefore(time)) {
            closestBroadcastItem =
                if (closestBroadcastItem == null || it.startISO.isAfter(closestBroadcastItem?.startISO))
                    it
                else closestBroadcastItem
        }
    }
    return items?.indexOf(closestBroadcastItem) ?: 0
}

fun RecyclerView.smoothSnapToPosition(position: Int, snapMode: Int = LinearSmoothScroller.SNAP_TO_START) {
    val smoothScroller = object: LinearSmoothScroller(context) {
        override fun getVerticalSnapPreference():Int = snapMode
        override fun getHorizontalSnapPreference():Int = snapMode
    }
    // A position of 0 or below starts no scroll.
    if (position > 0) {
        smoothScroller.targetPosition = position
        layoutManager?.startSmoothScroll(smoothScroller)
    }
}

/**
 * Both bounds are inclusive and the first match wins, so at 11:00 a broadcast ending then beats a
 * later-listed one starting then.
 */
fun List<Broadcast>.getBroadcastByTime(time: DateTime): Broadcast? {
    return this.firstOrNull {
        (time.isAfter(it.startISO) || time.isEqual(it.startISO))
                && (time.isBefore(it.endISO) || time.isEqual(it.endISO))
    }
}

fun List<Broadcast>.getLiveBroadcastItems(): List<BroadcastItem> {
    val result: MutableList<BroadcastItem> = mutableListOf()
    // Items keep the order of their broadcasts, and a broadcast whose items are null adds nothing.
    this.forEach { it.items?.let { items -> result.addAll(items) } }
    return result
}

fun List<Broadcast>.getBroadcastByItem(item: BroadcastItem): Broadcast? {
    return this.firstOrNull { it.items?.any { b -> b.id == item.id } == true }
}
