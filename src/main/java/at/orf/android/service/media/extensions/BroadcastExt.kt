/*
 * Picks items, marks and streams out of a broadcast by type, id or point in time. Time lookups
 * compare Joda DateTime bounds and skip entries that lack either bound. The filter reassigns the
 * broadcast's item list in place, so later lookups see only the kept items.
 */
package at.orf.android.service.media.extensions

import at.orf.android.ondemand.model.Broadcast
import at.orf.android.ondemand.model.BroadcastItem
import at.orf.android.ondemand.model.ItemType
import at.orf.android.ondemand.model.Mark
import at.orf.android.ondemand.model.MarkType
import at.orf.android.ondemand.model.Stream
import org.joda.time.DateTime

/**
 * Keeps only items with a non-empty title that are on demand and have one of the listed types.
 */
fun Broadcast.filterItems() {
    // A null list stays null, since the safe call skips the filter.
    items = items?.filter { broadcastItem ->
        broadcastItem.title != null && broadcastItem.title?.isEmpty() != true && broadcastItem.isOnDemand &&
                (broadcastItem.type == ItemType.CONTRIBUTION.id ||
                        broadcastItem.type == ItemType.PR.id ||
                        broadcastItem.type == ItemType.MUSIC.id ||
                        broadcastItem.type == ItemType.NEWS.id ||
                        broadcastItem.type == ItemType.NEWS_EASY.id ||
                        broadcastItem.type == ItemType.WEATHER.id ||
                        broadcastItem.type == ItemType.TRAFFIC.id ||
                        broadcastItem.type == ItemType.COMEDY.id ||
                        broadcastItem.type == ItemType.SPORT.id ||
                        broadcastItem.type == ItemType.DJ.id ||
                        broadcastItem.type == ItemType.BP.id ||
                        broadcastItem.type == ItemType.POD.id)
    }
}

fun Broadcast.getBroadcastItemByTime(dateTime: DateTime?): BroadcastItem? {

    var latestItem: BroadcastItem? = null

    // An item matches if the time lies strictly inside it or equals its start or end. Among
    // matches the latest start wins, and ties keep the earlier list entry. Example: at 10:30,
    // items 10:00–10:30 and 10:30–11:00 both match, and the second is returned.
    items?.forEach { broadcastItem ->
        if (broadcastItem.startISO != null && broadcastItem.endISO != null &&
            ((broadcastItem.startISO.isBefore(dateTime) && broadcastItem.endISO.isAfter(dateTime))
                    || broadcastItem.startISO?.isEqual(dateTime) == true || broadcastItem.endISO?.isEqual(dateTime) == true)
        ) {
            if (latestItem == null ||
                broadcastItem.startISO?.isAfter(latestItem?.startISO) == true
            ) {
                latestItem = broadcastItem
            }
        }
    }
    return latestItem
}

fun Broadcast.getFirstMarkIn(): Mark? {
    return marks?.firstOrNull { mark ->
        mark.type == MarkType.MARK_IN.id
    }
}

fun Broadcast.getStream(time: DateTime): Stream? {
    // Unlike the item lookup, a time equal to the end does not match, so bounds act as [start,
    // end): with streams 10:00–11:00 and 11:00–12:00, time 11:00 yields the second.
    return streams?.firstOrNull { stream ->
        val startISO = stream.startISO
        val endISO = stream.endISO
        if (startISO != null && endISO != null) {
            (startISO.isBefore(time) && endISO.isAfter(time)) ||
                    startISO.isEqual(time)
        } else {
            false
        }
    }
}

fun Broadcast.getItemById(id: Int): BroadcastItem? {
    return items?.firstOrNull { broadcastItem ->
        broadcastItem.id == id
    }
}
