package at.orf.android.player

import android.content.ComponentName
import android.content.Intent
import android.support.v4.media.session.PlaybackStateCompat
import androidx.media.MediaBrowserServiceCompat
import at.orf.android.R
import at.orf.android.service.common.MediaSessionConnection
import at.orf.android.service.media.MusicService
import at.orf.android.testing.AppDriver
import at.orf.android.testing.AppTest
import at.orf.android.testing.StandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent.getKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LivePlaybackTest : AppTest() {

    @Test
    fun playOnThePlayerPlaysTheLiveStream() {
        val app = RuntimeEnvironment.getApplication()
        val component = ComponentName(app, MusicService::class.java)
        val intent = Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(component)
        val service = Robolectric.buildService(MusicService::class.java, intent).create().get()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent))

        val driver = AppDriver.launch()
        val connection = getKoin().get<MediaSessionConnection>()
        println("connected: " + connection.isConnected.value)
        driver.click(R.id.play_pause_button)
        AppDriver.settle(15000) { connection.playbackState.value?.state == PlaybackStateCompat.STATE_PLAYING }
        println("state: " + connection.playbackState.value)
        println("song: " + connection.currentSong.value?.title)
        println("requests: " + StandIn.server.requests())
        println("texts: " + driver.texts())
        println("notes: " + shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications)
    }
}
