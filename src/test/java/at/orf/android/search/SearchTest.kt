package at.orf.android.search

import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import at.orf.android.R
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

    private fun AppDriver.type(text: String) {
        activity.findViewById<EditText>(R.id.search_input).setText(text)
        AppDriver.settle { (hits()?.itemCount ?: 0) > 0 }
    }

    private fun AppDriver.hits() = activity.findViewById<RecyclerView>(R.id.recycler_view).adapter

    private fun AppDriver.shown(start: String) = texts().filter { it.startsWith(start) }

    @Test
    fun aScheduledHitIsNotPlayable() {
        val app = search("Frühmusik")
        val list = app.activity.findViewById<RecyclerView>(R.id.recycler_view)
        // Hits that have started come first; the scheduled one (tomorrow) is last.
        list.scrollToPosition(app.hits()!!.itemCount - 1)
        AppDriver.settle()
        list.getChildAt(list.childCount - 1).performClick()
        AppDriver.settle()
        assertEquals("search_dest", app.destination)
        assertTrue(StandIn.server.requests().none { it.contains("/radio/broadcast/FRUEH") })
    }
}
