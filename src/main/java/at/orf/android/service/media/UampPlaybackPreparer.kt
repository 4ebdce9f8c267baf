/*
 * Turns media session prepare requests and custom commands into ExoPlayer work for the music
 * service. Custom commands go straight to the callback passed to the constructor. A URI request
 * builds a media source and loads it into the shared player. The service supplies the user agent
 * for HTTP requests and the context for local reads. The advertised action mask tells the session
 * connector which requests to route here, and search requests are only logged.
 */
package at.orf.android.service.media

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.session.PlaybackStateCompat
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import timber.log.Timber

/**
 * [MediaSessionConnector.PlaybackPreparer] of the music service.
 */
class UampPlaybackPreparer(
    private val musicService: MusicService,
    private val exoPlayer: ExoPlayer,
    private val preparerCallback: (String, Bundle?) -> Unit
) :
    MediaSessionConnector.PlaybackPreparer {

    private var didSeekToStartLiveAudioOnDemand = false
    /**
     * Every command and its extras reach the callback unchanged, and returning true tells the
     * connector the command was handled; the result receiver is not used.
     */
    override fun onCommand(player: Player, command: String, extras: Bundle?, cb: ResultReceiver?): Boolean {
        preparerCallback(command, extras)
        return true
    }

    /**
     * Returns the actions which are supported by the prepare method. The supported actions must be
     * a bitmask combined out of [PlaybackStateCompat.ACTION_PREPARE_FROM_MEDIA_ID],
     * [PlaybackStateCompat.ACTION_PREPARE_FROM_SEARCH],
     * [PlaybackStateCompat.ACTION_PREPARE_FROM_URI], [PlaybackStateCompat.ACTION_PREPARE] and
     * [PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID].
     *
     * @return The bitmask of the supported media actions.
     */
    override fun getSupportedPrepareActions(): Long {
        // Each action constant is a separate bit, so or-ing them yields one mask that the
        // connector checks before routing a request to this preparer.
        return PlaybackStateCompat.ACTION_PREPARE_FROM_MEDIA_ID or
                PlaybackStateCompat.ACTION_PREPARE_FROM_SEARCH or
                PlaybackStateCompat.ACTION_PLAY_FROM_URI or
                PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH or
                PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
    }

    /**
     * See [MediaSessionCompat.Callback.onPrepare].
     */
    override fun onPrepare(playWhenReady: Boolean) = Unit

    /**
     * See [MediaSessionCompat.Callback.onPrepareFromMediaId].
     */
    override fun onPrepareFromMediaId(mediaId: String, playWhenReady: Boolean, extras: Bundle?) {
        TODO("Not yet implemented")
    }

    /**
     * See [MediaSessionCompat.Callback.onPrepareFromSearch].
     */
    override fun onPrepareFromSearch(query: String, playWhenReady: Boolean, extras: Bundle?) {
        Timber.d("onPrepareFromSearch search query: $query")
    }

    /**
     * See [MediaSessionCompat.Callback.onPrepareFromUri].
     */
    override fun onPrepareFromUri(uri: Uri, playWhenReady: Boolean, extras: Bundle?) {

        val mediaItem = MediaItem.fromUri(uri)
        val dataSource = DefaultHttpDataSource.Factory().setUserAgent(musicService.getUserAgent())
        // The choice rests on the URI text alone: a URI containing m3u8 anywhere, such as a path
        // ending in .m3u8, is read as HLS, and everything else as a progressive file.
        val mediaSource: MediaSource = if (uri.toString().contains("m3u8")) {
            val hlsMediaSource = HlsMediaSource.Factory(dataSource).createMediaSource(mediaItem)
            exoPlayer.prepare()
            exoPlayer.playWhenReady = true
            hlsMediaSource
        } else {
            exoPlayer.prepare()
            exoPlayer.playWhenReady = true
            val normalSource = ProgressiveMediaSource.Factory(dataSource).createMediaSource(mediaItem)
            // An asset URI cannot be read over HTTP, so it gets a DefaultDataSource built on the
            // service context; any other URI keeps the HTTP-backed progressive source.
            if (uri.toString().startsWith("asset")) {
                ProgressiveMediaSource.Factory(DefaultDataSource.Factory(musicService))
                    .createMediaSource(mediaItem)
            } else {
                normalSource
            }

        }

        // The chosen source replaces whatever the player held, and this last prepare loads it;
        // because playWhenReady was set to true above, playback begins once enough is buffered.
        exoPlayer.setMediaSource(mediaSource)
        exoPlayer.prepare()
        Timber.d("StreamUrl: $uri")
    }

}
