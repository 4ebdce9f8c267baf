/*
 * Copies a parsed JsonMusic track into a MediaMetadataCompat.Builder. It fills both the raw
 * metadata keys and the display keys, and marks the track as playable and not downloaded. It also
 * holds shared Glide request options; Glide uses their fallback drawable when the image to load is
 * null.
 */
package at.orf.android.service.media.library

import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import at.orf.android.R
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import java.util.concurrent.TimeUnit

private const val NOTIFICATION_LARGE_ICON_SIZE = 144
/**
 * RESOURCE caches the decoded, transformed image on disk rather than the original download.
 */
internal val glideOptions = RequestOptions()
        .fallback(R.drawable.default_art)
        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)

/**
 * Returns the same builder so the call can be chained, e.g. Builder().from(json).build(); a
 * duration of 90 seconds becomes 90000 ms.
 */
fun MediaMetadataCompat.Builder.from(jsonMusic: JsonMusic): MediaMetadataCompat.Builder {
    // Convert seconds to Milliseconds
    val durationMs = TimeUnit.SECONDS.toMillis(jsonMusic.duration)

    id = jsonMusic.id
    title = jsonMusic.title
    artist = jsonMusic.artist
    album = jsonMusic.album
    duration = durationMs
    genre = jsonMusic.genre
    mediaUri = jsonMusic.source
    albumArtUri = jsonMusic.image
    trackNumber = jsonMusic.trackNumber
    trackCount = jsonMusic.totalTrackCount
    flag = MediaItem.FLAG_PLAYABLE
    // To make things easier for *displaying* these, set the display properties as well.
    displayTitle = jsonMusic.title
    displaySubtitle = jsonMusic.artist
    displayDescription = jsonMusic.album
    displayIconUri = jsonMusic.image


    // Mark the item as not downloaded.
    downloadStatus = MediaDescriptionCompat.STATUS_NOT_DOWNLOADED

    return this
}
