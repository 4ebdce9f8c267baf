/*
 * Tells playback apart as live stream, on-demand broadcast or podcast.
 */
package at.orf.android.service.media

enum class PlayerMode {
    LIVE, ON_DEMAND, PODCAST
}
