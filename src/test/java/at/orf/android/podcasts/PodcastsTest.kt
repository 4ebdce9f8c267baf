package at.orf.android.podcasts

import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import at.orf.android.R
import at.orf.android.player.MediaServiceInTest
import at.orf.android.player.ShadowInProcessMediaController
import at.orf.android.player.ShadowInProcessMediaSessionManager
import at.orf.android.podcasts.repository.PodcastRepository
import at.orf.android.service.common.MediaSessionConnection
import at.orf.android.service.media.MusicService
import at.orf.android.service.media.PlayerMode
import at.orf.android.testing.AppDriver
import at.orf.android.testing.AppTest
import at.orf.android.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowInProcessMediaSessionManager::class, ShadowInProcessMediaController::class])
class PodcastsTest : AppTest() {
    private lateinit var service: ServiceController<MusicService>

    @Before
    fun bindService() {
        service = MediaServiceInTest.bind()
    }

    @After
    fun destroyService() {
        service.destroy()
    }

    private val connection get() = GlobalContext.get().get<MediaSessionConnection>()

    @Test
    fun gridOpensDetailWithEveryEpisodeAndTappingOnePlaysItAsPodcast() {
        val app = AppDriver.launch()
        app.navigate(R.id.podcasts_dest)
        val grid = app.views().first { it.id == R.id.recycler_view && it.isShown } as RecyclerView
        assertEquals(3, grid.adapter!!.itemCount)

        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        AppDriver.settle()
        assertEquals("podcasts_detail_dest", app.destination)
        println("DBG texts " + app.texts() + " requests " + StandIn.server.requests())
        assertTrue(app.texts().containsAll(listOf("Das Morgengespräch", "Jeden Montag neu",
            "Die Hüttenwirtin vom Karwendel", "Ein Leben für die Bergrettung", "Der jüngste Bürgermeister Tirols")))

        app.clickText("Der jüngste Bürgermeister Tirols")
        AppDriver.settle(5000) { connection.currentPlayerMode.value == PlayerMode.PODCAST }
        assertEquals(PlayerMode.PODCAST, connection.currentPlayerMode.value)
        assertTrue(StandIn.server.requests().any { it.contains("audio/podcast/morgengespraech/3.wav") })
    }

    @Test
    fun theSameEpisodeResumesFromItsKeptPositionAnotherStartsAtTheBeginning() {
        val app = AppDriver.launch()
        val feedUrl = StandIn.server.rabApiBaseUrl() + "podcast/kueche.xml"
        app.navigate(R.id.podcasts_detail_dest, bundleOf("feedUrl" to feedUrl, "spotifyUrl" to null, "info" to null))
        app.clickText("Tiroler Gröstl")
        // What the media service does when the episode is paused after 2 minutes.
        GlobalContext.get().get<PodcastRepository>().setCurrentEpisodePosition(120_000)
        AppDriver.settle()

        app.clickText("Tiroler Gröstl")
        AppDriver.settle(5000) { (connection.playbackState.value?.position ?: 0) >= 120_000 }
        assertTrue(connection.playbackState.value!!.position >= 120_000)

        app.clickText("Apfelstrudel")
        AppDriver.settle(5000) { connection.playbackState.value!!.position < 120_000 }
        assertTrue(connection.playbackState.value!!.position < 120_000)
    }
}
