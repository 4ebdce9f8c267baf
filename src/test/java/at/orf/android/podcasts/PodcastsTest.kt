/*
 * Drives a podcast episode through the app's screens and the media service. A local helper opens
 * the podcasts grid and its first podcast, a tap starts an episode, and MediaSessionConnection
 * must then report PODCAST mode and playing, while StandIn.server must show a new request for the
 * episode's audio. The test then lets playback run, pauses it from the mini player, leaves the
 * screen and reopens it. Reading the PLAY_PODCAST_EPISODE commands recorded by MediaServiceInTest,
 * it checks that replaying resumes from the kept offset and that a different episode is sent
 * offset 0.
 */
package at.orf.android.podcasts

import android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED
import android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import at.orf.android.R
import at.orf.android.player.MediaServiceInTest
import at.orf.android.service.common.MediaSessionConnection
import at.orf.android.service.media.PlayerMode
import at.orf.android.testing.AppDriver
import at.orf.android.testing.AppTest
import at.orf.android.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent.getKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Fixes the screen at 411 by 891 dp, so the grid and the episode rows are laid out the same way on
 * each run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PodcastsTest : AppTest() {
    @Test
    fun anEpisodeOfTheDetailPlaysAsPodcastAndResumesWhereItWasLeft() {
        val app = AppDriver.launch()
        val connection = getKoin().get<MediaSessionConnection>()
        // Used twice. The isShown filter picks the visible list when several views carry this id.
        // Exactly three podcasts are expected, and the first one is opened.
        fun openFirstPodcast() {
            app.navigate(R.id.podcasts_dest)
            val grid = app.views().first { it.id == R.id.recycler_view && it.isShown } as RecyclerView
            assertEquals(3, grid.adapter!!.itemCount)
            grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            AppDriver.settle()
            assertEquals("podcasts_detail_dest", app.destination)
        }
        // Collects the offsets of the PLAY_PODCAST_EPISODE commands recorded from index start
        // onward. Each command is a pair of name and bundle; the name is matched by its suffix and
        // KEY_EPISODE_OFFSET is read from the bundle as a Long.
        fun offsetsSent(start: Int) = MediaServiceInTest.commandsSince(start)
            .filter { it.first.endsWith("PLAY_PODCAST_EPISODE") }.map { it.second!!.getLong("KEY_EPISODE_OFFSET") }
        // The count is taken before playing, so the later check proves a new request for this
        // episode's file.
        val episodeRequests = StandIn.server.requests().count { it.startsWith("GET /audio/podcast/morgengespraech/3.wav") }

        openFirstPodcast()
        assertTrue(app.texts().containsAll(listOf("Das Morgengespräch", "Jeden Montag neu",
            "Die Hüttenwirtin vom Karwendel", "Ein Leben für die Bergrettung", "Der jüngste Bürgermeister Tirols")))
        app.clickText("Der jüngste Bürgermeister Tirols")
        MediaServiceInTest.runUntil { connection.currentPlayerMode.value == PlayerMode.PODCAST && connection.playbackState.value?.state == STATE_PLAYING }
        assertEquals(PlayerMode.PODCAST, connection.currentPlayerMode.value)
        assertTrue(StandIn.server.requests().count { it.startsWith("GET /audio/podcast/morgengespraech/3.wav") } > episodeRequests)

        // Some seconds in, the mini player pauses it; the user leaves and comes back to the episode.
        var steps = 0
        // The counter makes the condition true on its 51st check, which gives playback a bounded
        // stretch to move past position zero before the pause.
        MediaServiceInTest.runUntil { ++steps > 50 }
        app.activity.supportFragmentManager.findFragmentById(R.id.mini_player_container)!!.requireView().findViewById<View>(R.id.play_button).performClick()
        MediaServiceInTest.runUntil { connection.playbackState.value?.state == STATE_PAUSED }
        app.navController.popBackStack()
        openFirstPodcast()
        // Marks how many calls already exist, so that only the commands caused by the next click
        // are read.
        var start = MediaServiceInTest.calls.size
        app.clickText("Der jüngste Bürgermeister Tirols")
        // single(): the click must send exactly one play command. Its offset is where the pause
        // left off, so it must be above zero.
        val kept = offsetsSent(start).single()
        assertTrue(kept > 0)
        MediaServiceInTest.runUntil { connection.playbackState.value?.state == STATE_PLAYING }
        // Once playing again, the position must not be behind the sent offset, which shows
        // playback went on from that offset and did not restart.
        assertTrue(connection.playbackState.value!!.position >= kept)

        // Another episode starts at its beginning.
        start = MediaServiceInTest.calls.size
        app.clickText("Ein Leben für die Bergrettung")
        // Only one command, with offset 0, may follow the tap on the other episode.
        assertEquals(listOf(0L), offsetsSent(start))
    }
}
