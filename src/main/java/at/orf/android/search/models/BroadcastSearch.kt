package at.orf.android.search.models

import org.joda.time.DateTime

/**
 * A broadcast (entity "Broadcast") or a broadcast item (entity "BroadcastItem") as the search
 * returns it. state is "S" (scheduled), "P" (playing) or "C" (completed); an item carries the
 * broadcast it belongs to in broadcast, and type and interpreter as BroadcastItem does.
 */
data class BroadcastSearch(
        val entity: String?,
        val id: Int?,
        val programKey: String?,
        val broadcastDay: Int?,
        val title: String?,
        val subtitle: String?,
        val description: String?,
        val interpreter: String?,
        val type: String?,
        val state: String?,
        val isOnDemand: Boolean?,
        val startISO: DateTime?,
        val endISO: DateTime?,
        val broadcast: BroadcastSearch?
)
