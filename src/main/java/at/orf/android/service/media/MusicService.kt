/*
 * Runs one ExoPlayer behind a MediaSession for three kinds of audio: the live stream, on-demand
 * broadcast streams started at a chosen wall-clock time, and podcast episodes. Custom actions
 * reach the service through the UampPlaybackPreparer callback. Each action sets the player mode
 * and then plays a URL through the session's own transport controls, which the connector hands to
 * the player. A MediaControllerCallback follows playback state to manage the notification,
 * foreground status and a one-second timer. That timer works out the current broadcast item and
 * sends metadata and time events to session clients. The fields currentBroadcast,
 * currentPlayerMode and startedFromOnDemandTimeStamp are shared by these paths, and playback
 * position is added to the start timestamp to get wall-clock time.
 */
package at.orf.android.service.media

import android.app.ForegroundServiceStartNotAllowedException
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.media.MediaBrowserServiceCompat

import at.orf.android.R
import at.orf.android.models.CurrentSong
import at.orf.android.ondemand.model.Broadcast
import at.orf.android.ondemand.model.BroadcastItem
import at.orf.android.ondemand.model.Stream
import at.orf.android.player.getBroadcastByTime
import at.orf.android.player.getLiveBroadcastItems
import at.orf.android.player.repository.ConfigRepository
import at.orf.android.player.repository.PlayerRepository
import at.orf.android.podcasts.models.Episode
import at.orf.android.podcasts.repository.PodcastRepository
import at.orf.android.service.media.extensions.filterItems
import at.orf.android.service.media.extensions.getBroadcastItemByTime
import at.orf.android.service.media.extensions.getFirstMarkIn
import at.orf.android.service.media.extensions.getItemById
import at.orf.android.service.media.extensions.getStream

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.util.Util
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

import java.util.Timer
import java.util.TimerTask
import java.util.UUID

import kotlin.concurrent.timer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import org.joda.time.DateTime
import org.joda.time.Period
import org.joda.time.PeriodType
import org.koin.android.ext.android.inject

import timber.log.Timber

/**
 * Browser clients connect through the session token published in onCreate. All playback control
 * goes through the session rather than calling the player directly.
 */
class MusicService : MediaBrowserServiceCompat() {

    /**
     * Becomes true on the first STATE_PLAYING and never goes back to false. Until then, a pause or
     * stop while in the background does not cancel live polling.
     */
    private var initialPlayed: Boolean = false

    /**
     * Lets startForeground run once per playing stretch. It also makes stopForeground run only
     * when the service really was promoted.
     */
    private var isForegroundService = false

    private lateinit var notificationBuilder: NotificationBuilder
    private lateinit var notificationManager: NotificationManagerCompat
    /**
     * A controller on the service's own session. Its callback receives the service's own state and
     * metadata changes.
     */
    protected lateinit var mediaController: MediaControllerCompat

    private lateinit var becomingNoisyReceiver: BecomingNoisyReceiver

    /**
     * In LIVE mode this is rebuilt from the live schedule on each metadata check. In ON_DEMAND
     * mode it comes from the broadcast details response. In PODCAST mode it is put together from
     * the episode.
     */
    private var currentBroadcast: Broadcast? = null

    /**
     * The item that metadata is built from, chosen by time in checkCurrentMetadata. For podcasts
     * it is the single item made from the episode.
     */
    private var currentItem: BroadcastItem? = null
    protected lateinit var mediaSession: MediaSessionCompat
    protected lateinit var mediaSessionConnector: MediaSessionConnector
    /**
     * Null whenever no live polling runs. startLiveCallTimer relies on this to avoid starting a
     * second timer.
     */
    private var liveCallTimer: Timer? = null
    private lateinit var packageValidator: PackageValidator
    private val serviceJob = SupervisorJob()
    /**
     * Runs on the main thread. The SupervisorJob keeps one failed child from cancelling the
     * others, and onDestroy cancels the whole scope.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + serviceJob)

    private val configRepository: ConfigRepository by inject()

    /**
     * Passed to the player with audio-focus handling turned off. PlayerAudioManager is registered
     * and unregistered around playback instead.
     */
    private val uAmpAudioAttributes = com.google.android.exoplayer2.audio.AudioAttributes.Builder()
            .setContentType(C.CONTENT_TYPE_MUSIC)
            .setUsage(C.USAGE_MEDIA)
            .build()

    /**
     * The program key last used for metadata. A change in it triggers a metadata update even when
     * the item id stays the same.
     */
    private var lastProgramKey: String? = null
    private lateinit var playerAudioManager: PlayerAudioManager

    /**
     * The wall-clock time the current on-demand stream or episode was started from.
     * getCurrentOnDemandTimeStamp adds the playback position to it.
     */
    private var startedFromOnDemandTimeStamp: DateTime? = null
    /**
     * The last successful live schedule. A failed refresh leaves the previous list in place.
     */
    private var live: List<Broadcast>? = null

    private val playerRepository: PlayerRepository by inject()
    private val podcastRepository: PodcastRepository by inject()

    /**
     * Created once per service instance and sent with every stream URL, both live and on-demand.
     */
    private val uniqueSessionId = UUID.randomUUID().toString()

    private var currentPlayerMode: PlayerMode = PlayerMode.LIVE

    /**
     * Starts at 0, which checkCurrentMetadata treats as "nothing reported yet". After that it
     * holds the id of the item last sent as metadata, and that id may be null.
     */
    private var lastItemId: Int? = 0
    /**
     * Runs while playing and is cancelled on pause, stop or none.
     */
    private var metadataTimer: Timer? = null
    /**
     * Set by the APP_IN_FOREGROUND action. Together with playback state it decides whether live
     * polling keeps running.
     */
    private var appInForeground: Boolean = true

    /**
     * Created on first use, which happens when onCreate builds the playback preparer and
     * connector.
     */
    private val exoPlayer: ExoPlayer by lazy {
        SimpleExoPlayer.Builder(this).build().apply {
            setAudioAttributes(uAmpAudioAttributes, false)
        }
    }

    /**
     * May be called from the live timer's thread. The request itself is launched on the
     * main-thread scope. Only a successful response replaces live and forces a metadata check;
     * error responses and exceptions change nothing. The log line runs right away, before the
     * request finishes.
     */
    private fun refreshLive() {
        serviceScope.launch {
            try {
                val response = playerRepository.getLive()
                if (response.isSuccessful) {
                    live = response.body()

                    checkCurrentMetadata(true)
                }
            } catch (e: Exception) {
                // a failed refresh is ignored
            }
        }
        Timber.d("Do Live Call!")
    }

    /**
     * Reads KEY_PROGRAM_KEY, KEY_BROADCAST_DAY and KEY_ITEM_ID from the bundle. Without a program
     * key the coroutine returns before any request is made. Missing int keys read as 0. On success
     * the broadcast replaces currentBroadcast and its items are filtered. Playback starts at the
     * requested item's start time, or at the first mark-in when that item or its start time is
     * missing.
     */
    private fun refreshOnDemand(bundle: Bundle) {
        serviceScope.launch {
            try {
                val response = playerRepository.getBroadcastDetails(bundle.getString("KEY_PROGRAM_KEY") ?: return@launch, bundle.getInt("KEY_BROADCAST_DAY"))
                if (response.isSuccessful) {
                    response.body()?.let {
                        currentBroadcast = it
                        currentBroadcast?.filterItems()

                        val broadcastItem = currentBroadcast?.getItemById(bundle.getInt("KEY_ITEM_ID"))

                        if (broadcastItem?.startISO != null) {
                            playFrom(broadcastItem.startISO)
                        } else {
                            playFromFirstMarkIn()
                        }
                    }

                }
            } catch (e: Exception) {
                // a failed request is ignored
            }
        }
    }

    /**
     * Starts at the first mark-in timestamp. If there is none, it starts at the start of the first
     * stream, and it does nothing when streams is null.
     */
    private fun playFromFirstMarkIn() {
        currentBroadcast?.getFirstMarkIn()?.timestampISO?.let {
            Timber.d("play from first mark in")
            playFrom(it)

        }
                ?: run {
                    currentBroadcast?.streams?.first()?.startISO?.let { playFrom(it) }
                }

    }

    /**
     * Finds the stream that covers the target time, records the target as the new on-demand base
     * and forces a metadata update. The offset is the time in milliseconds from the stream's start
     * to the target. Example: a stream starting at 10:00:00 with a target of 10:02:30 gives an
     * offset of 150000. When no stream covers the time, playback is paused instead.
     */
    private fun playFrom(playFrom: DateTime) {
        currentBroadcast?.getStream(playFrom)?.let { stream ->
            startedFromOnDemandTimeStamp = playFrom
            checkCurrentMetadata(true)
            stream.startISO?.let { startTimestamp ->
                val offset = Period(startTimestamp, playFrom, PeriodType.millis()).millis.toLong()
                playStream(stream, offset)
            }
        } ?: run {
            mediaSession.controller.transportControls.pause()
        }
    }

    /**
     * The URL is the configured prefix followed by a formatted resource string that fills in the
     * loop stream id, the offset in ms and the session id. Each seek in on-demand mode builds a
     * new URL this way.
     */
    private fun playStream(stream: Stream?, offset: Long) {

        val urlPre = configRepository.getOnDemandPreUrl(this)
        Timber.d("urlPre: " + urlPre)
        val urlPost = getString(R.string.on_demand_stream_url_post, stream?.loopStreamId, offset, uniqueSessionId)
        playUrl(urlPre + urlPost)
    }

    /**
     * Going through the session's transport controls lets the connector pass playFromUri to the
     * playback preparer.
     */
    private fun playUrl(url: String) {

        val uri = Uri.parse(url)
        mediaSession.controller.transportControls.playFromUri(uri, null)
    }

    /**
     * Takes a position in ms within the current media and resumes playback after seeking.
     */
    private fun seekTo(seekTo: Long) {
        mediaSession.controller.transportControls.apply {
            seekTo(seekTo)
            play()
        }
    }

    /**
     * Order matters here. The session must exist before its token is published and before the
     * controller, notification helpers, noisy receiver, audio manager and connector are built on
     * it.
     */
    override fun onCreate() {
        super.onCreate()

        // Tapping the session UI opens the app's launch activity. If the package has no launch
        // intent, this is null.
        val sessionActivityPendingIntent =
                packageManager?.getLaunchIntentForPackage(packageName)?.let { sessionIntent ->
                    PendingIntent.getActivity(this, 0, sessionIntent, PendingIntent.FLAG_IMMUTABLE)
                }

        // Made active at once so that controllers can connect before any playback starts.
        mediaSession = MediaSessionCompat(this, "MusicService")
                .apply {

                    setSessionActivity(sessionActivityPendingIntent)
                    isActive = true
                }

        // Assigning sessionToken publishes the session to media browser clients.
        sessionToken = mediaSession.sessionToken
        mediaController = MediaControllerCompat(this, mediaSession).apply {
            // Registered before playback can start, so every state change reaches the notification
            // logic.
            registerCallback(MediaControllerCallback())
        }
        notificationBuilder = NotificationBuilder(this)
        notificationManager = NotificationManagerCompat.from(this)
        becomingNoisyReceiver = BecomingNoisyReceiver(
                this,
                mediaSession.sessionToken
        )

        // Starts in the initial LIVE mode. setPlayerMode keeps it in step from then on.
        playerAudioManager = PlayerAudioManager(this, currentPlayerMode, mediaSession)

        // The lambda handles the app's custom actions. Each action is matched on its action
        // string, and its arguments come in the bundle.
        mediaSessionConnector = MediaSessionConnector(mediaSession).also { connector ->
            val playbackPreparer = UampPlaybackPreparer(this, exoPlayer) { action, bundle ->
                when (action) {
                    "at.orf.android.oe3.media.session.LOAD_BROADCAST" -> {
                        // Live polling stops because checkCurrentMetadata only reads the live
                        // schedule in LIVE mode.
                        cancelLiveCallTimer()
                        setPlayerMode(PlayerMode.ON_DEMAND)

                        bundle?.let {
                            refreshOnDemand(it)
                        }
                    }
                    "at.orf.android.oe3.media.session.SEEK_TO" -> {
                        // The target is a wall-clock DateTime sent under KEY_SEEK_TO.
                        val seekTo = bundle?.getSerializable("KEY_SEEK_TO") as DateTime

                        when (currentPlayerMode) {
                            // A seek during live playback switches to on-demand for the broadcast
                            // that covers the target time. This only happens once a live schedule
                            // has been loaded.
                            PlayerMode.LIVE -> {
                                live?.let {

                                    cancelLiveCallTimer()

                                    val currentSelectedBroadcast = it.getBroadcastByTime(seekTo)

                                    setPlayerMode(PlayerMode.ON_DEMAND)

                                    // If no broadcast covers the time, the program key is null and
                                    // refreshOnDemand returns without a request.
                                    refreshOnDemand(bundleOf(
                                            "KEY_ITEM_ID" to bundle.getInt("KEY_ITEM_ID"),
                                            "KEY_PROGRAM_KEY" to currentSelectedBroadcast?.programKey,
                                            "KEY_BROADCAST_DAY" to currentSelectedBroadcast?.broadcastDay
                                    ))
                                }
                            }
                            PlayerMode.PODCAST -> {
                                // For podcasts the DateTime's epoch milliseconds are used directly
                                // as the position within the episode.
                                seekTo(seekTo.millis)
                            }
                            else -> {
                                // In ON_DEMAND mode, playFrom restarts the stream at the target
                                // wall-clock time.
                                playFrom(seekTo)
                            }
                        }
                    }
                    "at.orf.android.oe3.media.session.SEEK_REWIND" -> {
                        bundle?.let {
                            // KEY_SEEK_TIME is given in seconds.
                            val seekTime = it.getInt("KEY_SEEK_TIME")

                            when (currentPlayerMode) {
                                PlayerMode.PODCAST -> {
                                    val controller = mediaSession.controller
                                    val playbackState = controller.playbackState
                                    // While playing, the reported position is extended by the real
                                    // time since its last update, multiplied by the speed.
                                    // Example: position 60000, updated 2000 ms ago at speed 1.0,
                                    // gives 62000. With a seekTime of 15, the seek goes to 47000.
                                    var currentPosition = if (playbackState.state == PlaybackStateCompat.STATE_PLAYING) {
                                        val timeDiff = SystemClock.elapsedRealtime() - playbackState.lastPositionUpdateTime
                                        playbackState.position + (timeDiff * playbackState.playbackSpeed)
                                    } else {
                                        playbackState.position
                                    }
                                    seekTo(currentPosition.toLong() - (seekTime * 1000))
                                }
                                else -> {
                                    // Outside podcasts, the current wall-clock time is worked out
                                    // and the stream is reopened seekTime seconds earlier through
                                    // playFrom. It does nothing when no on-demand base is set.
                                    getCurrentOnDemandTimeStamp()?.let {
                                        playFrom(it.minusSeconds(seekTime))
                                    }
                                }
                            }
                        }
                    }
                    "at.orf.android.oe3.media.session.SEEK_FORWARD" -> {
                        bundle?.let {
                            // Mirrors SEEK_REWIND but adds seekTime instead of subtracting it.
                            val seekTime = it.getInt("KEY_SEEK_TIME")

                            when (currentPlayerMode) {
                                PlayerMode.PODCAST -> {
                                    val controller = mediaSession.controller
                                    val playbackState = controller.playbackState
                                    var currentPosition = if (playbackState.state == PlaybackStateCompat.STATE_PLAYING) {
                                        val timeDiff = SystemClock.elapsedRealtime() - playbackState.lastPositionUpdateTime
                                        playbackState.position + (timeDiff * playbackState.playbackSpeed)
                                    } else {
                                        playbackState.position
                                    }
                                    seekTo(currentPosition.toLong() + (seekTime * 1000))
                                }
                                else -> {
                                    getCurrentOnDemandTimeStamp()?.let {
                                        playFrom(it.plusSeconds(seekTime))
                                    }
                                }
                            }
                        }
                    }
                    "at.orf.android.oe3.media.session.APP_IN_FOREGROUND" -> {
                        // A missing bundle or key counts as being in the foreground.
                        appInForeground = bundle?.getBoolean("KEY_APP_IN_FOREGROUND") ?: true

                        if(appInForeground) {
                            // Does nothing if live polling already runs.
                            startLiveCallTimer()
                        } else {
                            val controller = mediaSession.controller
                            val playbackState = controller.playbackState

                            // In the background, polling keeps going while audio is playing or
                            // buffering and is cancelled in every other state.
                            when(playbackState.state) {
                                PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.STATE_BUFFERING -> {
                                    // no new timer necessary
                                } else -> {
                                cancelLiveCallTimer()
                            }
                            }
                        }
                    }
                    "at.orf.android.oe3.media.session.PLAY_LIVE_STREAM" -> {
                        startLiveStream()
                    }
                    "at.orf.android.oe3.media.session.PLAY_PODCAST_EPISODE" -> {
                        // Podcasts do not use the live schedule, so polling stops.
                        cancelLiveCallTimer()

                        setPlayerMode(PlayerMode.PODCAST)

                        // An episode is required under KEY_EPISODE. KEY_EPISODE_OFFSET is in ms
                        // and reads as 0 when missing, in which case no seek is made.
                        val episode = bundle!!.getParcelable<Episode>("KEY_EPISODE")!!
                        val episodeOffset = bundle.getLong("KEY_EPISODE_OFFSET")
                        episode.url?.let {
                            playUrl(it)
                        }
                        if (episodeOffset > 0) seekTo(episodeOffset)

                        currentBroadcast = Broadcast(getString(R.string.podcast), episode.duration)
                        currentItem = BroadcastItem(episode.title, episode.podcastTitle, episode.imageUrl)
                        currentBroadcast?.items = listOf(currentItem!!)

                        // Gives getCurrentOnDemandTimeStamp a base to add the episode position to.
                        startedFromOnDemandTimeStamp = currentBroadcast?.startISO

                        checkCurrentMetadata(true)
                    }
                    "at.orf.android.oe3.media.session.RESTART_ON_DEMAND" -> {
                        // Reopens the on-demand stream at the current computed time, which builds
                        // a fresh stream URL.
                        getCurrentOnDemandTimeStamp()?.let {
                            playFrom(it)
                        }
                    }
                    "at.orf.android.oe3.media.session.PLAY_FROM_START" -> {
                        // From LIVE, the current broadcast's details are loaded. No KEY_ITEM_ID is
                        // sent, so refreshOnDemand looks up item 0. From ON_DEMAND, playback jumps
                        // back to the first mark-in. In PODCAST mode nothing happens.
                        when (currentPlayerMode) {
                            PlayerMode.LIVE -> {
                                setPlayerMode(PlayerMode.ON_DEMAND)

                                refreshOnDemand(bundleOf(
                                        "KEY_PROGRAM_KEY" to currentBroadcast?.programKey,
                                        "KEY_BROADCAST_DAY" to currentBroadcast?.broadcastDay
                                ))
                            }
                            PlayerMode.ON_DEMAND -> {
                                playFromFirstMarkIn()
                            }
                            else -> {
                            }
                        }
                    }
                }
            }
            // The connector passes session commands to this player, and play-from-URI requests go
            // to the preparer.
            connector.setPlayer(exoPlayer)
            connector.setPlaybackPreparer(playbackPreparer)
        }

        // Built from the XML list of allowed callers.
        packageValidator = PackageValidator(this, R.xml.allowed_media_browser_callers)

        // Polling starts with the service, so the live schedule loads before any playback.
        startLiveCallTimer()

    }

    /**
     * Restarts polling and an immediate schedule fetch, then switches to LIVE. If Play Services is
     * unavailable, the shoutcast URL is used instead of the normal live URL. Both get a userid
     * query parameter set to the session id.
     */
    fun startLiveStream() {
        startLiveCallTimer()
        refreshLive()
        setPlayerMode(PlayerMode.LIVE)

        val playServicesAvailable = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS

        val liveUrl = configRepository.getLiveUrl(this)
        var playUrl = if (!playServicesAvailable) configRepository.getShoutcastLiveUrl(this) else liveUrl
        playUrl += "?userid=" + uniqueSessionId

        val uri = Uri.parse(playUrl)
        mediaSession.controller.transportControls.playFromUri(uri, null)
    }

    /**
     * ExoPlayer's helper puts the given name together with the app version and Android release.
     */
    fun getUserAgent(): String {
        return Util.getUserAgent(this, "bl_tirol")
    }

    /**
     * Stops playback and clears the player's media items when the app's task is removed. The
     * service itself is not stopped here.
     */
    override fun onTaskRemoved(rootIntent: Intent) {
        super.onTaskRemoved(rootIntent)
        exoPlayer.stop()
        exoPlayer.clearMediaItems()
    }

    /**
     * Timers are cancelled and the audio manager is unregistered before the player and session are
     * released. The scope is cancelled last, which drops any pending requests and notification
     * updates.
     */
    override fun onDestroy() {
        metadataTimer?.cancel()
        cancelLiveCallTimer()
        playerAudioManager.unregister()
        exoPlayer.release()
        mediaSession.apply {
            isActive = false
            release()
        }

        serviceJob.cancel()
    }

    /**
     * Every caller gets the same root, "/". The package validator is not consulted here.
     */
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot? {
        return BrowserRoot("/", null)
    }

    /**
     * The result is detached and nothing is sent here, so no media items are offered for browsing.
     */
    override fun onLoadChildren(parentMediaId: String, result: Result<List<MediaBrowserCompat.MediaItem>>) {
        result.detach()
    }

    /**
     * Receives the changes the service's own session reports and turns them into notification,
     * timer and metadata actions.
     */
    private inner class MediaControllerCallback : MediaControllerCompat.Callback() {

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            Timber.d("Metadata title: " + metadata?.description?.title)
            // Only metadata with a title or subtitle leads to a notification refresh, and only
            // when a playback state exists.
            if (metadata?.description?.title != null || metadata?.description?.subtitle != null) {
                val controller = mediaController
                val state = controller.playbackState
                state?.let {

                    serviceScope.launch {
                        updateNotification(state)
                    }
                }
            }
        }

        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {

            state?.let {
                // The work is launched on the main scope, so notification changes run on the main
                // thread.
                serviceScope.launch {

                    updateNotification(it)

                    Timber.d("PLAYBACK STATE CHANGED:: Playback state: ${it.state}")

                    when (it.state) {
                        PlaybackStateCompat.STATE_PAUSED -> {
                            Timber.d("PLAYBACK STATE CHANGED: None, paused")

                            // Polling is only cancelled in the background after playback has
                            // started at least once.
                            if (!appInForeground && initialPlayed) {
                                // app is in background and playback paused: stop the live call timer
                                cancelLiveCallTimer()
                            }

                            if (currentPlayerMode == PlayerMode.LIVE) {
                                Timber.d("PLAYBACK STATE CHANGED: None, paused and LIVE -> STOP")
                                // Pausing in live mode is turned into a full stop.
                                mediaController.transportControls.stop()
                            }

                            // Stores the paused episode position in ms so the podcast repository
                            // can resume it later.
                            if (currentPlayerMode == PlayerMode.PODCAST) {
                                val controller = mediaSession.controller
                                val playbackState = controller.playbackState
                                var currentPosition = if (playbackState.state == PlaybackStateCompat.STATE_PLAYING) {
                                    val timeDiff = SystemClock.elapsedRealtime() - playbackState.lastPositionUpdateTime
                                    playbackState.position + (timeDiff * playbackState.playbackSpeed)
                                } else {
                                    playbackState.position
                                }

                                podcastRepository.setCurrentEpisodePosition(currentPosition.toLong())
                            }

                            // No metadata ticks while paused. STATE_PLAYING starts a new timer.
                            metadataTimer?.cancel()
                        }
                        PlaybackStateCompat.STATE_NONE, PlaybackStateCompat.STATE_STOPPED -> {
                            Timber.d("PLAYBACK STATE CHANGED: None, stopped")

                            if (!appInForeground && initialPlayed) {
                                // app is in background and the player stopped: stop the live call timer
                                cancelLiveCallTimer()
                            }

                            metadataTimer?.cancel()
                        }
                        PlaybackStateCompat.STATE_PLAYING -> {
                            // The timer is a daemon thread that first runs after 1 s and then
                            // every 1 s. Each tick does a change-only metadata check.
                            initialPlayed = true
                            // Playing again after buffering replaces the running timer.
                            metadataTimer?.cancel()
                            metadataTimer = Timer("TIMER_THREAD", true).also {
                                it.scheduleAtFixedRate(object : TimerTask() {
                                    override fun run() {
                                        checkCurrentMetadata(false)
                                    }
                                }, 1000, 1000)
                            }
                            // Sends metadata right away instead of waiting for the first tick.
                            checkCurrentMetadata(true)
                        }
                        else -> {
                            // Other states only log. Buffering still updates the notification
                            // above.
                            Timber.d("PLAYBACK STATE CHANGED: EEELLLSSSEEEE")
                        }

                    }
                }
            }
        }

        /**
         * A notification is built only when metadata exists and the state is not NONE. While
         * playing or buffering, the service registers the noisy receiver and audio manager, posts
         * the notification and promotes itself to the foreground once. Any other state unregisters
         * both, leaves the foreground but keeps the notification, and calls stopSelf on NONE.
         */
        private fun updateNotification(state: PlaybackStateCompat) {
            val updatedState = state.state
            val metadata = mediaController.metadata

            val notification = if ((metadata != null) && (updatedState != PlaybackStateCompat.STATE_NONE)) {
                notificationBuilder.buildNotification(mediaSession.sessionToken)
            } else null

            when (updatedState) {
                PlaybackStateCompat.STATE_BUFFERING, PlaybackStateCompat.STATE_PLAYING -> {
                    becomingNoisyReceiver.register()
                    playerAudioManager.register()
                    if (notification != null) {
                        notificationManager.notify(NOW_PLAYING_NOTIFICATION, notification)
                        try {
                            if (!isForegroundService) {
                                // The service first starts itself so that it keeps running when
                                // clients unbind, then calls startForeground. From API 33 on, the
                                // media playback type is passed as well.
                                ContextCompat.startForegroundService(
                                        applicationContext,
                                        Intent(applicationContext, this@MusicService.javaClass)
                                )
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                                    startForeground(NOW_PLAYING_NOTIFICATION, notification)
                                } else {
                                    startForeground(NOW_PLAYING_NOTIFICATION, notification, FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
                                }

                                // Only reached when startForeground did not throw, so a failed
                                // attempt is retried on the next playing or buffering state.
                                isForegroundService = true
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            // From API 31 on, starting a foreground service from the background
                            // can throw this exception. It is logged, and playback goes on without
                            // foreground status.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                                    e is ForegroundServiceStartNotAllowedException) {
                                Timber.d("Start foreground service in background failed")
                            }
                        }

                    }
                }
                else -> {
                    becomingNoisyReceiver.unregister()
                    playerAudioManager.unregister(false)

                    if (isForegroundService) {
                        // Passing false keeps the notification visible after leaving the
                        // foreground.
                        stopForeground(false)
                        isForegroundService = false

                        // On STATE_NONE the service stops itself once it has left the foreground.
                        if (updatedState == PlaybackStateCompat.STATE_NONE) stopSelf()

                        if (notification != null) {
                            notificationManager.notify(NOW_PLAYING_NOTIFICATION, notification)
                        } else {
                            // With no notification to show, stopForeground(true) clears it.
                            removeNowPlayingNotification()
                        }
                    }
                }
            }
        }
    }

    /**
     * The null check keeps repeated calls from stacking timers. The first refresh runs at once and
     * later ones every LIVE_TIMER_DELAY ms on a daemon thread.
     */
    private fun startLiveCallTimer() {
        if (liveCallTimer == null) {
            liveCallTimer = Timer("TIMER_THREAD", true).also {
                it.scheduleAtFixedRate(object : TimerTask() {
                    override fun run() {
                        refreshLive()
                    }
                }, 0, LIVE_TIMER_DELAY)
            }
        }
    }

    /**
     * Setting the field back to null lets startLiveCallTimer create a new timer later.
     */
    private fun cancelLiveCallTimer() {
        liveCallTimer?.cancel()
        liveCallTimer = null
    }

    /**
     * Adds the playback position in ms to the base timestamp, using the same extrapolation while
     * playing as the seek actions. Example: a base of 10:00:00 and a position of 95000 give
     * 10:01:35. Returns null when no base is set.
     */
    private fun getCurrentOnDemandTimeStamp(): DateTime? {
        startedFromOnDemandTimeStamp?.let {
            val controller = mediaSession.controller
            val playbackState = controller.playbackState
            val currentPosition = if (playbackState.state == PlaybackStateCompat.STATE_PLAYING) {
                val timeDiff = SystemClock.elapsedRealtime() - playbackState.lastPositionUpdateTime
                (playbackState.position + (timeDiff * playbackState.playbackSpeed)).toLong()
            } else {
                playbackState.position
            }

            return it.plus(currentPosition)
        } ?: run {
            return null
        }
    }

    /**
     * Keeps the audio manager in step with the mode and tells session clients the new mode through
     * a session event.
     */
    private fun setPlayerMode(playerMode: PlayerMode) {
        currentPlayerMode = playerMode
        playerAudioManager.setCurrentPlayerMode(currentPlayerMode)
        mediaSession.sendSessionEvent("at.orf.android.oe3.media.session.CURRENT_PLAYER_MODE", bundleOf("KEY_BUNDLE_CURRENT_PLAYER_MODE" to currentPlayerMode))
    }

    /**
     * In LIVE mode the broadcast airing now is rebuilt from a copy of the live schedule entry,
     * with the live items and filtering. Outside podcasts, the item at the current time is looked
     * up. A forced call always updates. Otherwise an update happens only when the item id or
     * program key changed. A podcast is updated only when forced. Every call that has a broadcast
     * ends with a current-time event.
     */
    private fun checkCurrentMetadata(force: Boolean = false) {
        if (currentPlayerMode == PlayerMode.LIVE) {
            live?.let {
                currentBroadcast = it.getBroadcastByTime(DateTime.now())?.copy()
                currentBroadcast?.items = it.getLiveBroadcastItems()
                currentBroadcast?.filterItems()
            }
        }

        currentBroadcast?.let {
            val currentTime = if (currentPlayerMode == PlayerMode.LIVE) DateTime.now() else getCurrentOnDemandTimeStamp()

            if (currentPlayerMode != PlayerMode.PODCAST) {
                currentItem = it.getBroadcastItemByTime(currentTime)
                if (force) {
                    updateMetadata(force)
                } else if (currentItem != null) {
                    // lastItemId is 0 only before the first item is reported. That case takes the
                    // else branch, stores the id and updates. Example: going from item 41 to item
                    // 42 updates, while staying at 41 updates only if the program key changed.
                    if (lastItemId == null || lastItemId != 0) {
                        if (lastItemId != currentItem?.id) {
                            lastItemId = currentItem?.id

                            updateMetadata(force)
                        } else {
                            if (lastProgramKey != currentBroadcast?.programKey) {
                                lastProgramKey = currentBroadcast?.programKey
                                updateMetadata(force)
                            }
                        }
                    } else {
                        lastItemId = currentItem?.id
                        updateMetadata(force)
                    }
                } else {
                    // Without an item, an update is sent when the program key changes, or when no
                    // key has been recorded yet.
                    if (!lastProgramKey.isNullOrEmpty()) {
                        if (lastProgramKey != currentBroadcast?.programKey) {
                            lastProgramKey = currentBroadcast?.programKey
                            updateMetadata(force)
                        }
                    } else {
                        lastProgramKey = currentBroadcast?.programKey
                        updateMetadata(force)
                    }
                }

                // Makes sure a key is recorded after a forced update, so the next tick compares
                // against it.
                if (lastProgramKey.isNullOrEmpty()) {
                    lastProgramKey = currentBroadcast?.programKey
                }
            } else if (force) {
                updateMetadata(force)
            }


            // On-demand and podcast modes send the computed playback time. Live mode, or a missing
            // time, sends the current time.
            if ((currentPlayerMode == PlayerMode.ON_DEMAND || currentPlayerMode == PlayerMode.PODCAST) && currentTime != null) {
                mediaSession.sendSessionEvent("at.orf.android.oe3.media.session.CURRENT_PLAYER_TIME", bundleOf(
                        "KEY_BUNDLE_CURRENT_PLAYER_TIME" to currentTime
                ))
            } else {
                mediaSession.sendSessionEvent("at.orf.android.oe3.media.session.CURRENT_PLAYER_TIME", bundleOf(
                        "KEY_BUNDLE_CURRENT_PLAYER_TIME" to DateTime()
                ))
            }
        }
    }

    /**
     * Sends the song to clients as an event first, then sets session metadata. The item image is
     * preferred over the moderator image. With an image, Glide loads it as a bitmap and the
     * metadata is set when it arrives. Without one, the metadata is set at once with no art.
     */
    private fun updateMetadata(forced: Boolean = false) {

        val currentSong = CurrentSong(currentBroadcast, currentItem, forced)
        mediaSession.sendSessionEvent("at.orf.android.oe3.media.session.CURRENT_SONG", bundleOf(
                "KEY_BUNDLE_CURRENT_SONG" to currentSong

        ))

        var imageUrl = currentSong.itemImageUrl
        if (imageUrl.isNullOrEmpty()) {
            imageUrl = currentSong.moderatorImageUrl
        }
        val title = currentSong.title
        val interpreter = currentSong.interpreter
        val subtitle = currentSong.subtitle

        Timber.d("updateMetadata title: " + title +
                ", interpreter: " + interpreter +
                ", subtitle: " + subtitle +
                ", currentBroadcast?.title: " + currentBroadcast?.title +
                ", currentBroadcast?.moderator: " + currentBroadcast?.moderator +
                ", imageUrl: " + imageUrl)

        if (!imageUrl.isNullOrEmpty()) {

            Glide.with(this)
                    .asBitmap()
                    .load(imageUrl)
                    .into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(bitmap: Bitmap, transition: Transition<in Bitmap>?) {
                            // Uses the song captured at call time, so an image that arrives late
                            // still carries its own song's text.
                            mediaSession.setMetadata(createMetadata(currentSong, bitmap).build())
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {
                        }
                    })

            return
        }

        mediaSession.setMetadata(createMetadata(currentSong, null).build())
    }

    /**
     * Maps the song to title, artist and subtitle, and the broadcast to album and album artist.
     * The mode goes under a custom key, and the art bitmap may be null.
     */
    private fun createMetadata(currentSong: CurrentSong, bitmap: Bitmap?): MediaMetadataCompat.Builder {
        return MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentSong.title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentSong.interpreter)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, currentSong.subtitle)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, currentBroadcast?.title)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, currentBroadcast?.moderator)
                .putString("METADATA_KEY_PLAYER_MODE", currentPlayerMode.toString())
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, bitmap)
    }

    /**
     * Leaves the foreground and removes the notification along with it.
     */
    private fun removeNowPlayingNotification() {
        stopForeground(true)
    }

    companion object {
        /**
         * The same id is used for every notify and startForeground call, so each post replaces the
         * previous one.
         */
        const val NOW_PLAYING_NOTIFICATION: Int = 0xb339

        /**
         * The interval between live schedule refreshes, in ms.
         */
        const val LIVE_TIMER_DELAY = 30_000L // 30s
    }
}
