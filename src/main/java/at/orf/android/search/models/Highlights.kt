package at.orf.android.search.models

/**
 * The parts of a hit's fields that matched the query, with the match marked by <em>; a field that
 * did not match is null.
 */
data class Highlights(
        val title: List<String>?,
        val subtitle: List<String>?
)
