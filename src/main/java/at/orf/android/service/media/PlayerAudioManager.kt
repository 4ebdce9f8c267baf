package at.orf.android.service.media

import android.content.Context
import android.media.AudioManager
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.media.AudioAttributesCompat
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat
import timber.log.Timber

/**
 * Handles audio focus for one media session: requests it before playback, gives it up on a
 * permanent loss, and resumes or stops playback on focus changes.
 */
class PlayerAudioManager(
    val context: Context,
    var playerMode: PlayerMode,
    val mediaSession: MediaSessionCompat
) : AudioManager.OnAudioFocusChangeListener {
    internal var audioManager: AudioManager? = null
    private var playbackAttributes: AudioAttributesCompat? = null
    private var focusRequest: AudioFocusRequestCompat? = null
    /**
     * True while playback was active at the latest focus loss, so a later focus gain knows whether
     * to resume.
     */
    private var audioFocusInterrupted = false
    /**
     * Tracks whether focus is currently held, so repeated register or unregister calls do not
     * request or abandon it twice.
     */
    private var registered = false

    init {
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
        val audioAttributesBuilder = AudioAttributesCompat.Builder()
            .setUsage(AudioAttributesCompat.USAGE_MEDIA)
            .setContentType(AudioAttributesCompat.CONTENT_TYPE_SPEECH)
        playbackAttributes = audioAttributesBuilder.build()

        // The builder always returns a value, so this branch always produces a request; the null
        // branch only satisfies the nullable type.
        focusRequest = if (playbackAttributes != null) {
            AudioFocusRequestCompat.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(playbackAttributes!!)
                .setWillPauseWhenDucked(false)
                .setOnAudioFocusChangeListener(this)
                .build()

        } else {
            null
        }
    }

    /**
     * Must be called when the mode changes, because focus gain and transient loss choose between
     * live and on-demand handling from this value.
     */
    fun setCurrentPlayerMode(currentPlayerMode: PlayerMode) {
        playerMode = currentPlayerMode
    }

    fun register() {
        if (!registered) {
            // Both values are set in init, so the non-null assertions hold unless the system
            // returns no audio service.
            val result = AudioManagerCompat.requestAudioFocus(audioManager!!, focusRequest!!)
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                registered = true
                Timber.d("Audio Focus REGISTERED")
            } else {
                Timber.d("Audio Focus COULDN'T REGISTER")
            }
        }
    }

    /**
     * With force set to false, focus is kept while playback is interrupted by a loss, so the later
     * focus gain can still resume it.
     */
    fun unregister(force: Boolean = true) {
        // registered is cleared before focus is abandoned, so a repeated call does nothing.
        if (registered && audioManager != null && focusRequest != null && (force || !audioFocusInterrupted)) {
            registered = false
            Timber.d("Audio Focus UNREGISTERED")
            AudioManagerCompat.abandonAudioFocusRequest(audioManager!!, focusRequest!!)
        }
    }

    override fun onAudioFocusChange(focusState: Int) {
        when (focusState) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                // The audio focus has been regained. Resume playback if it was
                // interrupted by a focus loss.
                if (audioFocusInterrupted) {
                    // Live playback is restarted through the service and not through play, since a
                    // stopped live stream has to be set up again. This assumes the context is the
                    // MusicService.
                    if (playerMode == PlayerMode.LIVE) {
                        (context as MusicService).startLiveStream()
                    } else {
                        mediaSession.controller.transportControls.play()
                    }
                }
                // Cleared on every gain, so a stale interruption never triggers a second resume.
                audioFocusInterrupted = false
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                // The focus has been permanently lost. Active playback is stopped
                // and the focus is abandoned.
                Timber.d("Audio Focus lost")
                val stateCompat: PlaybackStateCompat = mediaSession.controller.playbackState
                val state = stateCompat.state
                // Only buffering and playing count as active. A paused or stopped session is left
                // as it is, and it is not resumed on the next gain.
                audioFocusInterrupted = state == PlaybackStateCompat.STATE_BUFFERING || state == PlaybackStateCompat.STATE_PLAYING
                if (audioFocusInterrupted) {
                    mediaSession.controller.transportControls.stop()
                }
                // With the default force set to true, focus is abandoned in every state, so the
                // next playback requests it again.
                unregister()
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                // The focus has been lost temporarily, but playback could be
                // ducked. Playback continues, so there is nothing to resume on the next gain.
                Timber.d("Audio Focus transient loss - can duck")
                audioFocusInterrupted = false
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                // The focus has been lost temporarily but playback should resume
                // later (e.g. a phone call has taken the foreground).
                Timber.d("Audio Focus transient loss - cannot duck")
                val stateCompat: PlaybackStateCompat = mediaSession.controller.playbackState
                val state = stateCompat.state
                audioFocusInterrupted = state == PlaybackStateCompat.STATE_BUFFERING || state == PlaybackStateCompat.STATE_PLAYING
                if (audioFocusInterrupted) {
                    // Live streams are stopped and not paused, since a paused live stream would
                    // fall behind the broadcast.
                    if (playerMode == PlayerMode.LIVE) {
                        Timber.d("Audio Focus transient loss - cannot duck STOP")
                        // Live streams are stopped instead of paused; the focus stays registered.
                        mediaSession.controller.transportControls.stop()
                    } else {
                        Timber.d("Audio Focus transient loss - cannot duck PAUSE")
                        mediaSession.controller.transportControls.pause()
                    }
                }
            }
        }
    }
}
