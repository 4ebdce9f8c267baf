/*
 * Checks the studio screen against StandIn.server's live broadcast list and the moderator panel
 * fed by the playing song. The first test reads the titles straight from the server, expects the
 * first three to be shown, and then calls the swipe layout's refresh listener, which must ask for
 * the live list again. The second starts live playback and waits until MediaSessionConnection's
 * current song carries a broadcast. The panel must then show that broadcast's title and moderator.
 */
package at.orf.android.studio

import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import at.orf.android.R
import at.orf.android.player.MediaServiceInTest
import at.orf.android.service.common.MediaSessionConnection
import at.orf.android.testing.AppDriver
import at.orf.android.testing.AppTest
import at.orf.android.testing.StandIn
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent.getKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.URL

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StudioTest : AppTest() {
    @Test
    fun studioListsTheLiveBroadcastsAndRefreshesThem() {
        fun liveCalls() = StandIn.server.requests().count { it.startsWith("GET /radio/live") }
        val app = AppDriver.launch()
        app.navigate(R.id.studio_dest)
        // The broadcasts of today so far and the next one, as the server has them now.
        val titles = JsonParser.parseString(URL(StandIn.server.radioApiBaseUrl() + "live").readText()).asJsonArray.map { it.asJsonObject["title"].asString }
        assertTrue(app.texts().containsAll(titles.take(3)))

        val calls = liveCalls()
        val swipe = app.views().first { it.id == R.id.swipe_refresh && it.isShown } as SwipeRefreshLayout
        // The listener a pull-down gesture calls.
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        AppDriver.settle()
        // The media service's own live calls may come in between.
        assertTrue(liveCalls() > calls)
    }

    @Test
    fun moderatorPanelShowsTheModeratorOfTheCurrentBroadcast() {
        val app = AppDriver.launch()
        val connection = getKoin().get<MediaSessionConnection>()
        app.click(R.id.play_pause_button)
        // The broadcast reaches the song only through the service's own requests, so the test
        // waits for it and then settles the view.
        MediaServiceInTest.runUntil { connection.currentSong.value?.broadcast != null }
        AppDriver.settle(300)
        val broadcast = connection.currentSong.value!!.broadcast!!
        // A non-empty moderator is required first, so the panel check below cannot pass on two
        // empty texts.
        assertTrue(!broadcast.moderator.isNullOrEmpty())
        val moderator = app.activity.findViewById<TextView>(R.id.broadcast_moderator)
        assertTrue(moderator.isShown)
        assertEquals(broadcast.moderator, moderator.text.toString())
        assertEquals(broadcast.title, app.activity.findViewById<TextView>(R.id.broadcast_title).text.toString())
    }
}
