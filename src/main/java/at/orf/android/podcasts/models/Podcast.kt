/*
 * A podcast summary with its feeds, whose URLs the getters pick out by kind.
 */
package at.orf.android.podcasts.models

data class Podcast(
    val title: String?,
    val text: String?,
    val info: String?,
    val image: Image?,
    val feeds: List<Feed>?
) {
    /**
     * Returns the url of the first feed whose kind is exactly "xml" (case-sensitive), or null when
     * feeds is null, empty or has no match.
     */
    fun getXmlFeedUrl(): String? {
        feeds?.let {
            for (feed in it) {
                if ("xml" == feed.kind) {
                    return feed.url
                }
            }
        }
        return null
    }

    fun getSpotifyUrl(): String? {
        feeds?.let {
            // Destructures each Feed into url and kind in declaration order.
            for ((url, kind) in it) {
                if ("Spotify" == kind) {
                    return url
                }
            }
        }
        return null
    }
}
