/*
 * A podcast's full details, including its list of episodes.
 */
package at.orf.android.podcasts.models

data class PodcastDetail(
    val title: String?,
    val text: String?,
    val info: String?,
    val image: Image?,
    val episodes: List<Episode>?
)
