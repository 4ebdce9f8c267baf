/*
 * Tests the on-demand screen against the local test server. A broadcast of a day plays from its in
 * mark, and a highlight item plays from its start inside its stream. A broadcast without marks
 * plays from offset 0, and a day pick is tracked as often as the highlight tap. playedOffset reads
 * the player's on-demand request from the server's request log, while openOnDemand and pickDay
 * drive the UI and wait until an expected text shows. Expected values come either from the
 * yesterday day string or from JSON read straight from the same radio API.
 */
package at.orf.android.ondemand

import android.widget.LinearLayout
import at.orf.android.R
import at.orf.android.testing.AppDriver
import at.orf.android.testing.AppTest
import at.orf.android.testing.StandIn
import de.infonline.lib.IOLSession
import de.infonline.lib.IOLSessionType
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.URL
import java.time.Duration
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** The offset (ms) of the on-demand stream the player fetched for this loopStreamId. */
fun playedOffset(loopStreamId: String): Long {
    // A lambda, so each call reads the log again and takes the latest matching request; the "&"
    // after the id keeps a longer id that starts with this one from matching.
    val played = { StandIn.server.requests().lastOrNull { it.contains("/audio/ondemand?id=$loopStreamId&") } }
    // Each round advances the clock 50 ms, so the player gets up to 15 virtual seconds; the real
    // sleep leaves the player's threads time to run.
    repeat(300) {
        // The first "offset=" digits of the request are the offset, e.g. "...&offset=60000" gives
        // 60000.
        if (played() != null) return Regex("offset=(\\d+)").find(played()!!)!!.groupValues[1].toLong()
        AppDriver.advance(50)
        Thread.sleep(20)
    }
    // Reached only when no matching request showed up within all rounds.
    throw AssertionError("$loopStreamId not played")
}

// Tall enough to show every highlight.
@Config(qualifiers = "h1400dp")
@RunWith(RobolectricTestRunner::class)
class OnDemandTest : AppTest() {
    /**
     * Computed in the Vienna zone, so the day string matches the server's broadcast day even if
     * the JVM runs in another zone; BASIC_ISO_DATE writes it as digits with no separators.
     */
    private val yesterday = LocalDate.now(ZoneId.of("Europe/Vienna")).minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE)

    private fun openOnDemand() = AppDriver.launch().apply {
        click(R.id.on_demand_dest)
        // Waiting for yesterday's show makes sure the day lists are loaded before a test goes on.
        AppDriver.settle { texts().contains("Guten Morgen Tirol von gestern") }
    }

    /** Days come newest first: 0 is today, 1 yesterday. */
    private fun AppDriver.pickDay(index: Int, shows: String) {
        // The index counts children of the day row, which the first test expects to hold seven
        // days.
        activity.findViewById<LinearLayout>(R.id.day_container).getChildAt(index).performClick()
        AppDriver.settle { texts().contains(shows) }
    }

    /**
     * Reads raw JSON from the same API the app uses, so the expected values follow the served
     * data.
     */
    private fun radio(path: String) = URL(StandIn.server.radioApiBaseUrl() + path).readText()

    @Test
    fun aBroadcastOfADayPlaysFromItsInMark() {
        val app = openOnDemand()
        assertEquals(7, app.activity.findViewById<LinearLayout>(R.id.day_container).childCount)
        assertTrue(app.texts().contains("Bericht aus dem Landtag"))

        app.pickDay(1, "Guten Morgen Tirol")
        app.clickText("Guten Morgen Tirol")

        assertEquals("live_dest", app.destination)
        // The stream starts 60 s before the broadcast; its "in" mark is the broadcast's start.
        assertEquals(60_000, playedOffset("${yesterday}_0500_MORGEN"))
        // Playing the broadcast required its day to be fetched with the broadcast day as a query
        // parameter.
        assertTrue(StandIn.server.requests().contains("GET /radio/broadcast/MORGEN?broadcastDay=$yesterday"))
    }

    @Test
    fun aHighlightItemPlaysFromTheItemAndABroadcastWithoutMarksFromItsStream() {
        val app = openOnDemand()
        app.clickText("Bericht aus dem Landtag")
        // The featured entry is found by title; its id is what ties it to the item inside
        // yesterday's JOURNAL broadcast.
        val highlight = JSONArray(radio("featured")).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            .first { it.getString("title") == "Bericht aus dem Landtag" }
        val broadcast = JSONObject(radio("broadcast/JOURNAL?broadcastDay=$yesterday"))
        val items = broadcast.getJSONArray("items")
        val item = (0 until items.length()).map { items.getJSONObject(it) }.first { it.getInt("id") == highlight.getInt("id") }
        val stream = broadcast.getJSONArray("streams").getJSONObject(0)
        // The expected offset is item start minus stream start: a stream starting at 10:00:00 and
        // an item at 10:07:30 give 450000 ms.
        val expected = Duration.between(OffsetDateTime.parse(stream.getString("startISO")), OffsetDateTime.parse(item.getString("startISO")))
        assertEquals(expected.toMillis(), playedOffset(stream.getString("loopStreamId")))

        // Returns to the on-demand screen to pick another day and broadcast.
        app.click(R.id.on_demand_dest)
        app.pickDay(1, "Frühmusik")
        app.clickText("Frühmusik")
        // This broadcast has no in mark, so its stream plays from the beginning.
        assertEquals(0, playedOffset("${yesterday}_0300_FRUEH"))
    }

    @Test
    fun aDayPickIsTrackedOnceHoweverOftenTheDaysWereRefreshed() {
        val app = openOnDemand()
        val session = IOLSession.getSessionForType(IOLSessionType.OEWA)
        // Counts logged events whose category contains the path; a null category does not count.
        fun tracked(path: String) = session.loggedEvents.count { it.category?.contains(path) == true }
        // These two taps refresh the days before the log is cleared, so only the tap and pick
        // after clearing are counted.
        app.click(R.id.highlight)
        app.click(R.id.highlight)
        session.clearLoggedEvents()

        app.click(R.id.highlight)
        app.pickDay(1, "Guten Morgen Tirol")
        // Extra time lets any further tracking of the refreshed days land before counting.
        AppDriver.settle(1000)
        // Each analytics binding of this test JVM logs a call once: the day as often as the highlight tap.
        assertTrue(tracked("sevendays/featured") > 0)
        assertEquals(tracked("sevendays/featured"), tracked("sevendays/day/"))
    }
}
