/*
 * One feed link of a podcast, which Podcast selects by kind.
 */
package at.orf.android.podcasts.models

data class Feed(
    val url: String?,
    val kind: String?
)
