/*
 * Drives the live player end to end, with MusicService reached through MediaServiceInTest's
 * in-process session. The first test starts the live stream and checks that the player, the mini
 * player and the notification show the current song. It then plays an item on demand, checks that
 * the seek buttons and go live arrive at the service as commands, and checks that pressing play
 * again stops playback. The second test covers audio focus: ducking keeps the stream without new
 * requests, a transient loss stops it, and play after a lasting loss asks for focus anew. State is
 * read from the Koin MediaSessionConnection and from the server's request log, and runUntil
 * advances the clock until a condition holds.
 */
package at.orf.android.player

import android.app.NotificationManager
import android.media.AudioManager
import android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING
import android.support.v4.media.session.PlaybackStateCompat.STATE_STOPPED
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import at.orf.android.R
import at.orf.android.service.common.MediaSessionConnection
import at.orf.android.service.media.MusicService
import at.orf.android.service.media.PlayerMode
import at.orf.android.testing.AppDriver
import at.orf.android.testing.AppTest
import at.orf.android.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent.getKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LivePlaybackTest : AppTest() {
    @Test
    fun playOnThePlayerPlaysTheLiveStreamAndTheControlsReachTheService() {
        val app = AppDriver.launch()
        val connection = getKoin().get<MediaSessionConnection>()
        // The player is the fragment the nav host shows at launch.
        val player = app.activity.supportFragmentManager.findFragmentById(R.id.my_nav_host_fragment)!!.childFragmentManager.fragments[0].requireView()
        val miniPlayer = app.activity.supportFragmentManager.findFragmentById(R.id.mini_player_container)!!.requireView()
        // A visible pause button is how the UI shows that playback is running.
        fun pauseShown(view: View) = view.findViewById<View>(R.id.btnPause).visibility == View.VISIBLE
        // Matches by prefix in the request log, e.g. "ondemand" matches every "GET
        // /audio/ondemand..." request.
        fun audioRequests(path: String) = StandIn.server.requests().filter { it.startsWith("GET /audio/$path") }

        app.click(R.id.play_pause_button)
        // runUntil returns without failing when time runs out, so the asserts after it are what
        // fail if playback never starts.
        MediaServiceInTest.runUntil { connection.playbackState.value?.state == STATE_PLAYING && connection.currentSong.value != null }
        assertTrue(MediaServiceInTest.liveStreamRequests().isNotEmpty())
        assertTrue(pauseShown(player.findViewById(R.id.play_pause_button)) && pauseShown(miniPlayer.findViewById(R.id.play_button)))
        val song = connection.currentSong.value!!
        assertEquals(song.title, player.findViewById<TextView>(R.id.title).text.toString())
        assertEquals(song.title, miniPlayer.findViewById<TextView>(R.id.title).text.toString())
        // startsWith, because the shown text may carry more after the broadcast title.
        assertTrue(miniPlayer.findViewById<TextView>(R.id.mp_broadcast_title).text.startsWith(song.broadcast!!.title!!))
        assertTrue(player.findViewById<TextView>(R.id.broadcast_cover_title).text.startsWith(song.broadcast!!.title!!))
        val notifications = shadowOf(app.activity.getSystemService(NotificationManager::class.java))
        // "android.title" is the standard extra holding a notification's title.
        assertEquals(song.title, notifications.getNotification(MusicService.NOW_PLAYING_NOTIFICATION).extras.getCharSequence("android.title").toString())

        // An earlier item of the list plays on demand; the seek buttons and go live reach the service.
        val items = song.broadcast!!.items!!
        // Takes the last playable item of the broadcast; its row must be scrolled into view, since
        // findViewHolderForAdapterPosition only finds bound rows.
        val index = items.indexOfLast { it.isPlayable() }
        val list = player.findViewById<RecyclerView>(R.id.recycler_view)
        list.scrollToPosition(index)
        AppDriver.settle(300)
        list.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        // First waits for the switch to on demand and its stream request, then separately for
        // playing.
        MediaServiceInTest.runUntil { connection.currentPlayerMode.value == PlayerMode.ON_DEMAND && audioRequests("ondemand").isNotEmpty() }
        MediaServiceInTest.runUntil { connection.playbackState.value?.state == STATE_PLAYING }
        // Thread count before the seeks, compared after them to show no extra metadata timer was
        // left running.
        val timers = timerThreads()
        // Index into the recorded calls, so only commands sent from here on are checked.
        val start = MediaServiceInTest.calls.size
        // Baseline of live requests, so going live must show up as a new request.
        val liveRequests = MediaServiceInTest.liveStreamRequests().size
        // The click order here is the order of the expected command list below.
        for (button in listOf(R.id.rewind_button, R.id.fast_rewind_button, R.id.forward_button, R.id.fast_forward_button)) {
            app.click(button)
        }
        MediaServiceInTest.runUntil { connection.playbackState.value?.state == STATE_PLAYING }
        AppDriver.settle(500)
        // Playing on after each seek keeps one metadata timer.
        assertEquals(timers, timerThreads())
        app.click(R.id.live_button)
        MediaServiceInTest.runUntil { connection.currentPlayerMode.value == PlayerMode.LIVE && MediaServiceInTest.liveStreamRequests().size > liveRequests }
        // Keeps only seek and live commands and turns each into its name after the last dot plus
        // the seek time extra, e.g. a SEEK_REWIND command with 10 gives "SEEK_REWIND 10".
        assertEquals(
            listOf("SEEK_REWIND 10", "SEEK_REWIND 60", "SEEK_FORWARD 10", "SEEK_FORWARD 60", "PLAY_LIVE_STREAM null"),
            MediaServiceInTest.commandsSince(start).filter { (command, _) -> command.startsWith("at.orf.android.oe3.media.session.SEEK_") || command.endsWith("PLAY_LIVE_STREAM") }
                .map { (command, extras) -> command.substringAfterLast('.') + " " + extras?.get("KEY_SEEK_TIME") }
        )

        // The same button now stops playback.
        app.click(R.id.play_pause_button)
        MediaServiceInTest.runUntil { connection.playbackState.value?.state == STATE_STOPPED }
        assertTrue(!pauseShown(player.findViewById(R.id.play_pause_button)) && !pauseShown(miniPlayer.findViewById(R.id.play_button)))
    }

    /**
     * Counts living threads named TIMER_THREAD anywhere in the JVM.
     */
    private fun timerThreads() = Thread.getAllStackTraces().keys.count { it.name == "TIMER_THREAD" && it.isAlive }

    @Test
    fun aDuckedStreamRunsOnAndFocusLostWhileStoppedIsAskedForAgainOnPlay() {
        val app = AppDriver.launch()
        val connection = getKoin().get<MediaSessionConnection>()
        // The shadow keeps the last focus request, so the test can call its listener just as the
        // system would.
        val audio = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java))
        fun play() {
            app.click(R.id.play_pause_button)
            MediaServiceInTest.runUntil { connection.playbackState.value?.state == STATE_PLAYING }
        }
        fun focus(change: Int) {
            audio.lastAudioFocusRequest.audioFocusRequest.onAudioFocusChangeListener.onAudioFocusChange(change)
            AppDriver.settle(500)
        }
        play()
        // Baseline taken after play, so a restart of the stream while ducked would raise the
        // count.
        val liveRequests = MediaServiceInTest.liveStreamRequests().size
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        focus(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(liveRequests, MediaServiceInTest.liveStreamRequests().size)

        // A call stops the live stream, then another app takes the focus for good.
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        // A transient loss must stop playback before the lasting loss is sent.
        MediaServiceInTest.runUntil { connection.playbackState.value?.state == STATE_STOPPED }
        focus(AudioManager.AUDIOFOCUS_LOSS)
        // Kept so play can be shown to make a new focus request, not reuse this one.
        val lastRequest = audio.lastAudioFocusRequest
        play()
        assertNotSame(lastRequest, audio.lastAudioFocusRequest)
    }
}
