/*
 * Forwards the player's user actions to MediaSessionConnection as commands and exposes its
 * playback data to the UI. nowPlaying, currentSong, currentPlayerMode and currentPlayerTime are
 * the connection's own LiveData objects, so views observing them see the connection's updates
 * directly. playbackState is instead copied into playerState by an observer registered forever in
 * init and removed in onCleared. A counter kept in SharedPreferences limits how often a music
 * notice dialog appears.
 */
package at.orf.android.player

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import at.orf.android.R
import at.orf.android.models.CurrentSong
import at.orf.android.podcasts.models.Episode
import at.orf.android.ondemand.model.BroadcastItem
import at.orf.android.service.common.MediaSessionConnection
import at.orf.android.service.media.PlayerMode
import org.joda.time.DateTime
import timber.log.Timber

class PlayerViewModel(
        private val mediaSessionConnection: MediaSessionConnection,
        private val sharedPreferences: SharedPreferences
) : ViewModel() {

    val playerState = MutableLiveData<PlaybackStateCompat>()

    /**
     * postValue lets the copy arrive from any thread, and observers get the value later on the
     * main thread.
     */
    private var playbackStateObserver = Observer<PlaybackStateCompat> { playbackState ->
        playerState.postValue(playbackState)
    }

    var nowPlaying: MutableLiveData<MediaMetadataCompat>
    val currentSong: MutableLiveData<CurrentSong?>
    val currentPlayerMode: MutableLiveData<PlayerMode>
    val currentPlayerTime: MutableLiveData<DateTime>

    /**
     * The observer registered forever here has no lifecycle, so onCleared must remove it or the
     * connection keeps referencing this view model.
     */
    init {
        nowPlaying = mediaSessionConnection.nowPlaying
        currentSong = mediaSessionConnection.currentSong
        currentPlayerMode = mediaSessionConnection.currentPlayerMode
        currentPlayerTime = mediaSessionConnection.currentPlayerTime

        // attach the observers to mediaSessionConnection playbackState
        mediaSessionConnection.playbackState.observeForever(playbackStateObserver)
    }

    /**
     * Stops or pauses playback while playing or buffering, resumes a paused stream,
     * and otherwise restarts playback for the current player mode.
     */
    fun playPauseButtonPressed() {
        // Read only in the branches whose playback state shows a connected session.
        val transportControls by lazy { mediaSessionConnection.transportControls }
        // Any state other than buffering, playing or paused, including no state yet, falls to the
        // restart branch below.
        if (mediaSessionConnection.playbackState.value != null &&
                (mediaSessionConnection.playbackState.value!!.state == PlaybackStateCompat.STATE_BUFFERING || mediaSessionConnection.playbackState.value!!.state == PlaybackStateCompat.STATE_PLAYING || mediaSessionConnection.playbackState.value!!.state == PlaybackStateCompat.STATE_PAUSED)) {
            if (mediaSessionConnection.playbackState.value != null) {
                if (mediaSessionConnection.playbackState.value!!.state == PlaybackStateCompat.STATE_BUFFERING || mediaSessionConnection.playbackState.value!!.state == PlaybackStateCompat.STATE_PLAYING) {
                    // Live streams are stopped, while on-demand or podcast playback is paused;
                    // with no mode set, nothing happens.
                    when (mediaSessionConnection.currentPlayerMode.value) {
                        PlayerMode.LIVE -> transportControls.stop()
                        PlayerMode.ON_DEMAND, PlayerMode.PODCAST -> transportControls.pause()
                        else -> {}
                    }
                } else if (mediaSessionConnection.playbackState.value!!.actions and PlaybackStateCompat.ACTION_PLAY != 0L ||
                        mediaSessionConnection.playbackState.value!!.actions and PlaybackStateCompat.ACTION_PLAY_PAUSE != 0L && mediaSessionConnection.playbackState.value!!.state == PlaybackStateCompat.STATE_PAUSED) {
                    // Reached only in the paused state, and only when the actions allow
                    // ACTION_PLAY or ACTION_PLAY_PAUSE.
                    transportControls.play()
                } else {
                    Timber.e("Playable item clicked but neither play nor pause are enabled!")
                }
            }
        } else {
            // With no mode set the live stream is started, and a podcast restarts by seeking to
            // DateTime(0L).
            when (mediaSessionConnection.currentPlayerMode.value) {
                PlayerMode.LIVE -> playLiveStream()
                PlayerMode.ON_DEMAND -> restartOnDemand()
                PlayerMode.PODCAST -> seekTo(DateTime(0L))
                else -> playLiveStream()
            }
        }
    }

    fun playLiveStream() {
        mediaSessionConnection.sendPlayLiveCommand()
    }

    fun restartOnDemand() {
        mediaSessionConnection.sendRestartOnDemandCommand()
    }

    fun playOnDemandStream(programKey: String, broadcastDay: Int) {
        mediaSessionConnection.sendPlayOnDemandCommand(programKey, broadcastDay)
    }

    fun playOnDemandStream(programKey: String, broadcastDay: Int, itemId: Int) {
        mediaSessionConnection.sendPlayOnDemandCommand(programKey, broadcastDay, itemId)
    }

    fun playItem(item: BroadcastItem) {
        mediaSessionConnection.sendPlayItemCommand(item)
    }

    fun seekTo(time: DateTime) {
        mediaSessionConnection.sendSeekToCommand(time)
    }

    fun playFromStart() {
        mediaSessionConnection.sendPlayFromStartCommand()
    }

    fun rewind(seekTime: Int) {
        mediaSessionConnection.sendRewindCommand(seekTime)
    }

    fun forward(seekTime: Int) {
        mediaSessionConnection.sendForwardCommand(seekTime)
    }

    fun playPodcastEpisode(episode: Episode, offset: Long = 0) {
        mediaSessionConnection.sendPlayPodcastEpisodeCommand(episode, offset)
    }

    fun toggleAppInForeground(inForeground: Boolean) {
        mediaSessionConnection.sendToggleAppInForeground(inForeground)
    }

    /**
     * The counter survives app restarts because it is stored in SharedPreferences.
     */
    private fun getMusicPopupCount(): Int {
        return sharedPreferences.getInt("KEY_MUSIK_POPUP_COUNTER", 0)
    }

    private fun setMusicPopupCount(count: Int) {
        sharedPreferences.edit().putInt("KEY_MUSIK_POPUP_COUNTER", count).apply()
    }

    /**
     * text is a string resource id for the message. The dialog shows when showAlways is set or
     * fewer than five popups were shown. The counter rises on every showing, forced ones too, so
     * with the counter at 4 one call shows the dialog and stores 5, and later unforced calls show
     * nothing.
     */
    fun showMusicPopup(context: Context, showAlways: Boolean, text: Int) {
        var musicPopupCount = getMusicPopupCount()
        if (showAlways || musicPopupCount < 5) {
            val builder = AlertDialog.Builder(context)
            builder.setTitle(R.string.music_popup_title)
                    .setMessage(text)
                    .setPositiveButton(R.string.ok, null)
            val dialog = builder.create()
            dialog.show()

            musicPopupCount++
            setMusicPopupCount(musicPopupCount)
        }
    }

    /**
     * Undoes the observeForever call made in init.
     */
    override fun onCleared() {
        mediaSessionConnection.playbackState.removeObserver(playbackStateObserver)
    }
}
