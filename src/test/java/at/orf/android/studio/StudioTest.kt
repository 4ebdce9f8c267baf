package at.orf.android.studio

import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import at.orf.android.R
import at.orf.android.player.MediaServiceInTest
import at.orf.android.player.ShadowInProcessMediaController
import at.orf.android.player.ShadowInProcessMediaSessionManager
import at.orf.android.testing.AppDriver
import at.orf.android.testing.AppTest
import at.orf.android.testing.StandIn
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.time.LocalTime
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class StudioTest : AppTest() {

    private fun liveCalls() = StandIn.server.requests().count { it.contains("/radio/live") }

    @Test
    fun studioListsTheLiveBroadcastsAndRefreshesThem() {
        val app = AppDriver.launch()
        app.navigate(R.id.studio_dest)
        assertTrue(app.texts().containsAll(listOf("Tirol in der Nacht", "Frühmusik", "Guten Morgen Tirol")))

        val calls = liveCalls()
        val swipe = app.views().first { it.id == R.id.swipe_refresh } as SwipeRefreshLayout
        // The listener a pull-down gesture calls.
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        AppDriver.settle()
        assertEquals(calls + 1, liveCalls())
    }

    @Test
    @Config(shadows = [ShadowInProcessMediaSessionManager::class, ShadowInProcessMediaController::class])
    fun moderatorPanelShowsTheModeratorOfTheBroadcastRunningNow() {
        val programs = JsonParser.parseString(File("stubs/server/data/radio.json").readText()).asJsonObject["programs"].asJsonArray
        val now = LocalTime.now(ZoneId.of("Europe/Vienna")).toString().take(5)
        val program = programs.map { it.asJsonObject }.last { it["start"].asString <= now }

        val service = MediaServiceInTest.bind()
        val app = AppDriver.launch()
        val moderator = app.activity.findViewById<TextView>(R.id.broadcast_moderator)
        AppDriver.settle(5000) { moderator.text.isNotEmpty() }
        assertEquals(program["moderator"].asString, moderator.text.toString())
        assertEquals(program["title"].asString, app.activity.findViewById<TextView>(R.id.broadcast_title).text.toString())
        service.destroy()
    }
}
