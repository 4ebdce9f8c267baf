package at.orf.android.search.models

/**
 * One search hit: the matching broadcast or broadcast item, and the matched text parts.
 */
data class Hit(
        val data: BroadcastSearch?,
        val highlights: Highlights?
)
