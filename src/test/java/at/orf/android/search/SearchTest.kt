/*
 * Checks the search screen reached from the on-demand tab. The search helper launches the app,
 * opens search and types a query. type sets the input text and waits for hits, and hits reads the
 * list's adapter. The first test checks that hits mix broadcasts and items, that clearing empties
 * the list even when hits are still pending, and that a past hit plays from a stored offset. The
 * second checks that a scheduled hit neither navigates nor asks the server for details.
 */
package at.orf.android.search

import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import at.orf.android.R
import at.orf.android.ondemand.playedOffset
import at.orf.android.testing.AppDriver
import at.orf.android.testing.AppTest
import at.orf.android.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchTest : AppTest() {

    private fun search(query: String): AppDriver {
        return AppDriver.launch().apply {
            click(R.id.on_demand_dest)
            click(R.id.search)
            type(query)
        }
    }

    /**
     * Waits until the adapter reports at least one hit, so callers can read the hits right after
     * typing.
     */
    private fun AppDriver.type(text: String) {
        activity.findViewById<EditText>(R.id.search_input).setText(text)
        AppDriver.settle { (hits()?.itemCount ?: 0) > 0 }
    }

    /**
     * Nullable because the list may not have an adapter yet.
     */
    private fun AppDriver.hits() = activity.findViewById<RecyclerView>(R.id.recycler_view).adapter

    /**
     * Counts the broadcast detail requests made so far. A tap that plays a hit shows up as a new
     * one.
     */
    private fun detailsAsked() = StandIn.server.requests().count { it.contains("/radio/broadcast/") }

    @Test
    fun typingShowsBroadcastsAndItemsAPastHitPlaysAndClearingEmptiesTheList() {
        val app = search("abend")
        assertTrue(app.texts().any { it.contains("abend", ignoreCase = true) })
        val hits = app.hits()!!
        // Broadcasts (view type 0) and broadcast items (1) are among the hits.
        assertEquals(setOf(0, 1), (0 until hits.itemCount).map { hits.getItemViewType(it) }.toSet())

        // The clear button must empty the list at once, with no wait.
        app.click(R.id.clear)
        assertEquals(0, app.hits()!!.itemCount)
        // Text cleared before its hits arrive leaves the list empty.
        app.activity.findViewById<EditText>(R.id.search_input).apply { setText("abend"); setText("") }
        AppDriver.settle()
        assertEquals(0, app.hits()!!.itemCount)

        app.type("Abendbericht")
        // Taps the first visible row of the list.
        app.views().first { it.isShown && it.parent is RecyclerView }.performClick()
        AppDriver.settle()
        assertEquals("on_demand_dest", app.destination)
        // The broadcast day is taken from the last detail request's query, since it follows the
        // server's current day. For a day D the offset key reads D_1700_ABEND, and its played
        // offset must be 60_000.
        val day = StandIn.server.requests().last { it.contains("/radio/broadcast/ABEND?broadcastDay=") }.substringAfter("=")
        assertEquals(60_000, playedOffset("${day}_1700_ABEND"))
    }

    @Test
    fun aScheduledHitIsNotPlayable() {
        val app = search("Frühmusik")
        val list = app.activity.findViewById<RecyclerView>(R.id.recycler_view)
        // Hits that have started come first; the scheduled one (tomorrow) is last.
        list.scrollToPosition(app.hits()!!.itemCount - 1)
        AppDriver.settle()
        val asked = detailsAsked()
        list.getChildAt(list.childCount - 1).performClick()
        AppDriver.settle()
        assertEquals("search_dest", app.destination)
        // The tap must leave the screen unchanged and cause no detail request.
        assertEquals(asked, detailsAsked())
    }
}
