/*
 * Checks that each tile of the More grid leads to its own destination: for every pair of title
 * string and destination id, the test goes back to the More screen, scrolls the list to the tile's
 * index, lets the UI settle, clicks the tile by its text and compares the destination the app then
 * reports.
 */
package at.orf.android.more

import androidx.recyclerview.widget.RecyclerView
import at.orf.android.R
import at.orf.android.testing.AppDriver
import at.orf.android.testing.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MoreTest : AppTest() {

    @Test
    fun eachGridTileOpensItsDestination() {
        val app = AppDriver.launch()
        // The order of this list must match the adapter order, since each pair's index in it is
        // the position scrolled to.
        val tiles = listOf(
            R.string.podcasts to "podcasts_dest", R.string.traffic to "traffic_map_dest",
            R.string.alarm_clock to "alarm_dest", R.string.sleep_timer to "sleep_timer_dest",
            R.string.push to "push_dest", R.string.favorites to "favorites_dest",
            R.string.message_to_oe3 to "message_dest", R.string.about to "about_dest",
        )
        tiles.forEachIndexed { position, (title, destination) ->
            app.navigate(R.id.more_dest)
            // Scrolling first makes sure the tile's row is laid out before it is clicked by its
            // text.
            app.activity.findViewById<RecyclerView>(R.id.recycler_view).scrollToPosition(position)
            AppDriver.settle(100)
            app.clickText(app.activity.getString(title))
            assertEquals(destination, app.destination)
        }
    }
}
