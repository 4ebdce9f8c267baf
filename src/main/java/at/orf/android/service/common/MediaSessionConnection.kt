/*
 * Holds a process-wide connection to a media browser service and exposes its playback state to the
 * UI as LiveData. Constructing it starts the browser connection. On connect, the inner connection
 * callback builds the media controller and registers a controller callback that posts playback
 * state, metadata and custom session events into the LiveData fields. Commands go out as custom
 * session commands with bundled parameters, only while the browser is connected. Until onConnected
 * runs, mediaController is uninitialized, so transportControls throws and sendCommand returns
 * false.
 */
package at.orf.android.service.common

import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.MutableLiveData
import at.orf.android.models.CurrentSong
import at.orf.android.ondemand.model.BroadcastItem
import at.orf.android.podcasts.models.Episode
import at.orf.android.service.media.PlayerMode
import org.joda.time.DateTime

class MediaSessionConnection(context: Context, serviceComponent: ComponentName) {

    /**
     * Every field is written with postValue, so callbacks may update them from any thread and
     * observers receive the values on the main thread.
     */
    val isConnected = MutableLiveData<Boolean>()
    val networkFailure = MutableLiveData<Boolean>()
    val playbackState = MutableLiveData<PlaybackStateCompat>()
    val nowPlaying = MutableLiveData<MediaMetadataCompat>()
    val currentSong = MutableLiveData<CurrentSong?>()
    val currentPlayerMode = MutableLiveData<PlayerMode>()
    val currentPlayerTime = MutableLiveData<DateTime>()

    /**
     * Must be declared before mediaBrowser, whose initializer passes this callback to the browser
     * constructor.
     */
    private val mediaBrowserConnectionCallback = MediaBrowserConnectionCallback(context)

    private lateinit var mediaController: MediaControllerCompat

    /**
     * connect() runs during construction, so the connection starts as soon as the singleton is
     * first created; the callback reports the outcome later.
     */
    private val mediaBrowser = MediaBrowserCompat(
        context,
        serviceComponent,
        mediaBrowserConnectionCallback,
        null
    ).apply { connect() }

    /**
     * MediaBrowserCompat only returns a root while connected and throws otherwise.
     */
    val rootMediaId: String get() = mediaBrowser.root

    val transportControls: MediaControllerCompat.TransportControls
        get() = mediaController.transportControls

    /**
     * Defaults are posted rather than set, so construction can happen off the main thread;
     * observers get them once the main looper dispatches.
     */
    init {
        isConnected.postValue(false)
        networkFailure.postValue(false)
        playbackState.postValue(EMPTY_PLAYBACK_STATE)
        nowPlaying.postValue(NOTHING_PLAYING)
        currentSong.postValue(null)
        currentPlayerMode.postValue(PlayerMode.LIVE)
        currentPlayerTime.postValue(DateTime.now())
    }

    fun subscribe(parentId: String, callback: MediaBrowserCompat.SubscriptionCallback) {
        mediaBrowser.subscribe(parentId, callback)
    }

    fun unsubscribe(parentId: String, callback: MediaBrowserCompat.SubscriptionCallback) {
        mediaBrowser.unsubscribe(parentId, callback)
    }

    fun sendPlayLiveCommand() = sendCommand("at.orf.android.oe3.media.session.PLAY_LIVE_STREAM", null)

    fun sendRestartOnDemandCommand() = sendCommand("at.orf.android.oe3.media.session.RESTART_ON_DEMAND", null)

    /**
     * This overload names the program and broadcast day; the next one also passes an item id under
     * KEY_ITEM_ID.
     */
    fun sendPlayOnDemandCommand(programKey: String, broadcastDay: Int) {
        sendCommand(
            "at.orf.android.oe3.media.session.LOAD_BROADCAST",
            bundleOf("KEY_PROGRAM_KEY" to programKey, "KEY_BROADCAST_DAY" to broadcastDay)
        )
    }

    fun sendPlayOnDemandCommand(programKey: String, broadcastDay: Int, itemId: Int) {
        sendCommand(
            "at.orf.android.oe3.media.session.LOAD_BROADCAST",
            bundleOf(
                "KEY_PROGRAM_KEY" to programKey,
                "KEY_BROADCAST_DAY" to broadcastDay,
                "KEY_ITEM_ID" to itemId
            )
        )
    }

    /**
     * Reuses the SEEK_TO command with the item's start time plus its id, whereas sendSeekToCommand
     * sends only the time; bundleOf stores the DateTime as a Serializable.
     */
    fun sendPlayItemCommand(item: BroadcastItem) {
        sendCommand(
            "at.orf.android.oe3.media.session.SEEK_TO",
            bundleOf("KEY_SEEK_TO" to item.startISO, "KEY_ITEM_ID" to item.id)
        )
    }

    fun sendSeekToCommand(time: DateTime) {
        sendCommand("at.orf.android.oe3.media.session.SEEK_TO", bundleOf("KEY_SEEK_TO" to time))
    }

    fun sendPlayFromStartCommand() {
        sendCommand("at.orf.android.oe3.media.session.PLAY_FROM_START")
    }

    fun sendRewindCommand(seekTime: Int) {
        sendCommand("at.orf.android.oe3.media.session.SEEK_REWIND", bundleOf("KEY_SEEK_TIME" to seekTime))
    }

    fun sendForwardCommand(seekTime: Int) {
        sendCommand("at.orf.android.oe3.media.session.SEEK_FORWARD", bundleOf("KEY_SEEK_TIME" to seekTime))
    }

    fun sendPlayPodcastEpisodeCommand(episode: Episode, offset: Long) {
        sendCommand("at.orf.android.oe3.media.session.PLAY_PODCAST_EPISODE", bundleOf("KEY_EPISODE" to episode, "KEY_EPISODE_OFFSET" to offset))
    }

    fun sendToggleAppInForeground(inForeground: Boolean) {
        sendCommand("at.orf.android.oe3.media.session.APP_IN_FOREGROUND", bundleOf("KEY_APP_IN_FOREGROUND" to inForeground))
    }

    /**
     * Fire-and-forget variant that passes a no-op result callback and returns the same connection
     * flag.
     */
    fun sendCommand(command: String, parameters: Bundle? = null) =
        sendCommand(command, parameters) { _, _ -> }

    fun sendCommand(
        command: String,
        parameters: Bundle?,
        resultCallback: (Int, Bundle?) -> Unit
    ): Boolean {
        // Returns false and sends nothing when disconnected, which also keeps the lateinit
        // controller from being read before onConnected assigns it.
        return if (mediaBrowser.isConnected) {
            // The ResultReceiver's Handler() binds to the calling thread's Looper, so results
            // arrive on that thread, and a thread without a Looper cannot call this.
            mediaController.sendCommand(
                command,
                parameters,
                object : ResultReceiver(Handler()) {
                    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                        resultCallback(resultCode, resultData)
                    }
                }
            )
            true
        } else {
            false
        }
    }

    private inner class MediaBrowserConnectionCallback(private val context: Context) :
        MediaBrowserCompat.ConnectionCallback() {
        /**
         * The controller is assigned before isConnected is posted true, so observers reacting to
         * true can already send commands.
         */
        override fun onConnected() {
            mediaController = MediaControllerCompat(context, mediaBrowser.sessionToken).apply {
                registerCallback(MediaControllerCallback())
            }
            isConnected.postValue(true)
        }

        override fun onConnectionSuspended() {
            isConnected.postValue(false)
        }

        override fun onConnectionFailed() {
            isConnected.postValue(false)
        }
    }

    private inner class MediaControllerCallback : MediaControllerCompat.Callback() {
        /**
         * Null state or metadata is replaced by the fallback values at the end of the file, so
         * observers of these two fields never receive null.
         */
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            playbackState.postValue(state ?: EMPTY_PLAYBACK_STATE)
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            nowPlaying.postValue(metadata ?: NOTHING_PLAYING)
        }

        override fun onQueueChanged(queue: MutableList<MediaSessionCompat.QueueItem>?) {
        }

        /**
         * NETWORK_FAILURE sets networkFailure true, and this class never sets it back to false
         * after init. The other events copy a parcelable song, a serializable player mode or a
         * serializable time out of the extras, and unknown events are ignored.
         */
        override fun onSessionEvent(event: String?, extras: Bundle?) {
            super.onSessionEvent(event, extras)
            when (event) {
                "com.example.android.uamp.media.session.NETWORK_FAILURE" -> networkFailure.postValue(true)

                "at.orf.android.oe3.media.session.CURRENT_SONG" -> currentSong.postValue(extras?.getParcelable<CurrentSong>("KEY_BUNDLE_CURRENT_SONG"))

                "at.orf.android.oe3.media.session.CURRENT_PLAYER_MODE" -> {
                    currentPlayerMode.postValue(
                        extras?.getSerializable("KEY_BUNDLE_CURRENT_PLAYER_MODE") as PlayerMode
                    )
                }

                "at.orf.android.oe3.media.session.CURRENT_PLAYER_TIME" -> {
                    currentPlayerTime.postValue(
                        extras?.getSerializable("KEY_BUNDLE_CURRENT_PLAYER_TIME") as DateTime
                    )
                }
            }
        }

        /**
         * Handled like a suspension, so isConnected becomes false.
         */
        override fun onSessionDestroyed() {
            mediaBrowserConnectionCallback.onConnectionSuspended()
        }
    }

    companion object {

        /**
         * Volatile so a thread that skips the lock still sees a fully published instance.
         */
        @Volatile
        private var instance: MediaSessionConnection? = null

        /**
         * Double-checked locking: only the first call constructs, and later calls return the same
         * object while ignoring their context and component arguments.
         */
        fun getInstance(context: Context, serviceComponent: ComponentName) =
            instance ?: synchronized(this) {
                instance ?: MediaSessionConnection(context, serviceComponent)
                    .also { instance = it }
            }
    }
}

/**
 * Fallback used when the session reports no playback state: STATE_NONE at position 0 and speed 0.
 */
val EMPTY_PLAYBACK_STATE: PlaybackStateCompat = PlaybackStateCompat.Builder()
    .setState(PlaybackStateCompat.STATE_NONE, 0, 0f)
    .build()

/**
 * Fallback used when the session reports no metadata, carrying a zero duration.
 */
val NOTHING_PLAYING: MediaMetadataCompat = MediaMetadataCompat.Builder()
    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "")
    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0)
    .build()
