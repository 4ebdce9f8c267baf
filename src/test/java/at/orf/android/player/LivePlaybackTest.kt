package at.orf.android.player

import android.support.v4.media.session.PlaybackStateCompat
import at.orf.android.R
import at.orf.android.service.common.MediaSessionConnection
import at.orf.android.service.media.MusicService
import at.orf.android.testing.AppDriver
import at.orf.android.testing.AppTest
import at.orf.android.testing.StandIn
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent.getKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowInProcessMediaSessionManager::class, ShadowInProcessMediaController::class])
class LivePlaybackTest : AppTest() {
    private lateinit var service: ServiceController<MusicService>

    @Before
    fun bindService() {
        service = MediaServiceInTest.bind()
    }

    @After
    fun destroyService() {
        service.destroy()
    }

    private fun runUntil(done: () -> Boolean) {
        repeat(200) {
            if (done()) return
            AppDriver.advance(50)
            Thread.sleep(20)
        }
    }

    @Test
    fun playOnThePlayerPlaysTheLiveStream() {
        val app = AppDriver.launch()
        val connection = getKoin().get<MediaSessionConnection>()
        println("connected: " + connection.isConnected.value)
        app.click(R.id.play_pause_button)
        runUntil { connection.playbackState.value?.state == PlaybackStateCompat.STATE_PLAYING }
        println("state: " + connection.playbackState.value)
        runUntil { connection.currentSong.value != null }
        println("song: " + connection.currentSong.value?.title + " / " + connection.currentSong.value?.broadcast?.title)
        println("requests: " + StandIn.server.requests())
        println("texts: " + app.texts())
        println("notes: " + shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager::class.java)).allNotifications)
        println("foreground: " + shadowOf(service.get()).lastForegroundNotification)
        app.click(R.id.play_pause_button)
        runUntil { connection.playbackState.value?.state != PlaybackStateCompat.STATE_PLAYING }
        println("state after: " + connection.playbackState.value)
    }
}
