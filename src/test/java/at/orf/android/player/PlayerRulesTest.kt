/*
 * Checks single player rules. The tests cover which live stream URL the service picks from Play
 * Services availability and the stored config, and what dropping the seek bar thumb does relative
 * to the current time. They also cover which item of a broadcast covers a given time, and what a
 * missing image version or an unknown item type falls back to. Play Services availability comes
 * from ShadowPlayServices, whose companion result each call site sets before acting. What the
 * service did is read from the controls and commands that MediaServiceInTest records on the
 * session.
 */
package at.orf.android.player

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.ContextThemeWrapper
import android.widget.FrameLayout
import androidx.preference.PreferenceManager
import at.orf.android.R
import at.orf.android.models.CurrentSong
import at.orf.android.models.Image
import at.orf.android.ondemand.model.Broadcast
import at.orf.android.ondemand.model.BroadcastItem
import at.orf.android.player.repository.PlayerRepository
import at.orf.android.player.ui.PlayerItemViewHolder
import at.orf.android.player.ui.seekbar.IndicatorSeekBar
import at.orf.android.service.common.MediaSessionConnection
import at.orf.android.service.media.MusicService
import at.orf.android.service.media.PlayerMode
import at.orf.android.service.media.extensions.getBroadcastItemByTime
import at.orf.android.testing.AppDriver
import at.orf.android.testing.AppTest
import at.orf.android.testing.StandIn
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import kotlinx.coroutines.runBlocking
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent.getKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * instrumentedPackages lets Robolectric put the shadow on the Play Services class from that
 * package.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [PlayerRulesTest.ShadowPlayServices::class],
    instrumentedPackages = ["com.google.android.gms.common"]
)
class PlayerRulesTest : AppTest() {

    /**
     * Replaces the availability check, so every caller gets the value currently held in result.
     */
    @Implements(GoogleApiAvailability::class)
    class ShadowPlayServices {
        @Implementation
        fun isGooglePlayServicesAvailable(context: Context): Int = result

        companion object {
            var result = ConnectionResult.SERVICE_MISSING
        }
    }

    @Test
    fun liveStreamUrlIsTheConfigsOrTheStringsShoutcastWithoutPlayServicesElseHls() {
        // Binds the service alone, without an activity, and calls it directly.
        val service = MediaServiceInTest.bind().get()
        val prefs = PreferenceManager.getDefaultSharedPreferences(service)
        fun liveUrl(playServices: Int): String {
            ShadowPlayServices.result = playServices
            // Each call starts the live stream anew; the URL is then read from the latest
            // playFromUri control the session received.
            service.startLiveStream()
            AppDriver.settle(200)
            // The package name is dropped from recorded arguments, so index 0 is the Uri.
            val url = (MediaServiceInTest.calls.last { it.first == "playFromUri" }.second[0] as Uri).toString()
            assertTrue(url.contains("?userid="))
            // Keeps the part before the user id, e.g. a URL ending in "live.wav?userid=abc" is
            // compared up to "live.wav".
            return url.substringBefore("?userid=")
        }
        // The config loaded at the start (BaseApplication) names the streams; without it the strings do.
        MediaServiceInTest.runUntil { prefs.contains("KEY_AUDIO_STREAM_SERVER") }
        // Without Play Services the configured shoutcast stream plays, and with them the
        // configured live stream.
        assertEquals(StandIn.server.shoutcastStreamUrl(), liveUrl(ConnectionResult.SERVICE_MISSING))
        assertEquals(StandIn.server.liveStreamUrl(), liveUrl(ConnectionResult.SUCCESS))
        // commit writes at once, so the next start already sees no stored stream servers.
        prefs.edit().remove("KEY_AUDIO_STREAM_SERVER").remove("KEY_SHOUTCAST_AUDIO_STREAM_SERVER").commit()
        // With nothing stored, the URLs come from the app's string resources.
        assertEquals(service.getString(R.string.live_shoutcast_stream_url), liveUrl(ConnectionResult.SERVICE_MISSING))
        assertEquals(service.getString(R.string.live_stream_url), liveUrl(ConnectionResult.SUCCESS))
    }

    @Test
    fun droppingTheSeekBarThumbSeeksInTheBroadcastOrGoesLiveNearNow() {
        val app = AppDriver.launch()
        val connection = getKoin().get<MediaSessionConnection>()
        val fragment = app.activity.supportFragmentManager.findFragmentById(R.id.my_nav_host_fragment)!!.childFragmentManager.fragments[0] as PlayerFragment
        // The live broadcasts are fetched directly from the repository, so the expected times
        // match what the player received.
        val live = runBlocking { getKoin().get<PlayerRepository>().getLive().body()!! }
        /** Drops the thumb at progress, with the clock at the given time while the fragment reads it. */
        fun dropAt(broadcast: Broadcast, progress: Long, now: Long? = null): Pair<String, Long?> {
            // Starts the broadcast on demand and waits until the session reports it, so the seek
            // bar belongs to this broadcast.
            fragment.viewModel.playOnDemandStream(broadcast.programKey!!, broadcast.broadcastDay)
            MediaServiceInTest.runUntil {
                connection.currentPlayerMode.value == PlayerMode.ON_DEMAND && connection.currentSong.value?.broadcast?.programKey == broadcast.programKey
            }
            val seekBar = fragment.requireView().findViewById<IndicatorSeekBar>(R.id.seek_bar)
            val start = MediaServiceInTest.calls.size
            // Progress is milliseconds from the broadcast's start, as the expected SEEK_TO values
            // show.
            seekBar.setProgress(progress.toFloat())
            // The clock is fixed only while the drop is handled and reset right after, so the rest
            // of the app keeps real time.
            now?.let { DateTimeUtils.setCurrentMillisFixed(it) }
            seekBar.onSeekChangeListener!!.onStopTrackingTouch(seekBar)
            DateTimeUtils.setCurrentMillisSystem()
            AppDriver.settle(200)
            // Returns the last command's name after its final dot, with the KEY_SEEK_TO time in
            // millis or null.
            return MediaServiceInTest.commandsSince(start).last().let { (command, extras) -> command.substringAfterLast('.') to (extras?.get("KEY_SEEK_TO") as DateTime?)?.millis }
        }
        val past = live.first()
        // A finished broadcast: dropping at 600000 seeks to its start plus ten minutes.
        assertEquals("SEEK_TO" to past.startISO!!.millis + 600_000, dropAt(past, 600_000))
        val running = live.getBroadcastByTime(DateTime.now())!!
        // Ten minutes into the running broadcast: five minutes in is on demand and sought; the last two minutes are
        // not yet, so the live stream plays.
        val tenMinutesIn = running.startISO!!.millis + 600_000
        assertEquals("SEEK_TO" to running.startISO!!.millis + 300_000, dropAt(running, 300_000, tenMinutesIn))
        // 540000 is nine minutes in, inside the last two minutes before the fixed now, so the live
        // stream plays instead of a seek.
        assertEquals("PLAY_LIVE_STREAM" to null, dropAt(running, 540_000, tenMinutesIn))
    }

    @Test
    fun theItemAtATimeIsTheLatestStartedOneThatCoversIt() {
        // Items differ only in id, start and end; every other argument is the same.
        fun item(id: Int, start: String, end: String) = BroadcastItem(
            id, 0, null, null, null, null, true, DateTime.parse(start), DateTime.parse(end), null, false, null, null, null, null, 0, false, false
        )
        val broadcast = Broadcast("Sendung", null).apply {
            // Item 1 runs 10:00 to 11:00, item 2 10:30 to 10:45 and item 3 10:30 to 10:50.
            items = listOf(item(1, "2024-03-15T10:00", "2024-03-15T11:00"), item(2, "2024-03-15T10:30", "2024-03-15T10:45"), item(3, "2024-03-15T10:30", "2024-03-15T10:50"))
        }
        // All three cover 10:40; items 2 and 3 started later than item 1, and item 2 is expected.
        assertEquals(2, broadcast.getBroadcastItemByTime(DateTime.parse("2024-03-15T10:40"))?.id)
        // At 10:50 item 2 has ended, and item 3 still covers its own end time.
        assertEquals(3, broadcast.getBroadcastItemByTime(DateTime.parse("2024-03-15T10:50"))?.id)
        // Only item 1 covers 11:00, its end.
        assertEquals(1, broadcast.getBroadcastItemByTime(DateTime.parse("2024-03-15T11:00"))?.id)
        // No item covers 11:01, so the result is null.
        assertNull(broadcast.getBroadcastItemByTime(DateTime.parse("2024-03-15T11:01")))
    }

    @Test
    fun anImageWithoutVersionsGivesNoUrlAndAnUnknownItemTypeTheDefaultColour() {
        // An image whose version list is empty.
        val noVersions = listOf(Image("imgmod", null, emptyList(), null, 0, null, null))
        val item = BroadcastItem(
            1, 0, null, "Titel", null, null, true, DateTime.now(), null, null, false, null, noVersions, "XY", null, 0, false, false
        )
        // The broadcast carries the same empty image, so neither the item image nor the moderator
        // image has a URL.
        val song = CurrentSong(Broadcast("Sendung", null).copy(images = noVersions), item, false)
        assertNull(song.itemImageUrl)
        assertNull(song.moderatorImageUrl)

        // The theme wrapper lets the row inflate with the app's theme attributes.
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)
        // Type "XY" is unknown, so the bound row falls back to the default item colour.
        val row = PlayerItemViewHolder.create(FrameLayout(context)) {}.apply { bind(item) }.itemView
        assertEquals(context.getColor(R.color.itemDefault), (row.background as ColorDrawable).color)
    }
}
