package at.orf.android.traffic

import android.widget.FrameLayout
import at.orf.android.R
import at.orf.android.testing.AppDriver
import at.orf.android.testing.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class TrafficTest : AppTest() {

    /**
     * The expected marker order, which the position checks also index: 0 pins the left edge, 3 the
     * right and top, 2 the bottom.
     */
    private val streets = listOf("A12 Inntalautobahn", "B169 Zillertalstraße", "A13 Brennerautobahn", "B171 Tiroler Straße")

    @Test
    fun trafficItemsShowOnTheMapAndTheMenuSwitchesToTheList() {
        val app = AppDriver.launch()
        app.navigate(R.id.traffic_map_dest)
        val map = app.activity.findViewById<FrameLayout>(R.id.map_view)
        // Markers arrive after background loading, so this polls for up to 5 s until the map holds
        // one child per street.
        AppDriver.settle(5000) { map.childCount == streets.size }

        val markers = (0 until map.childCount).map { map.getChildAt(it) }
        assertEquals(streets, markers.map { it.contentDescription })
        // West to east left to right, north to south top to bottom: A12 westmost, B171 east- and northmost, A13 southmost.
        val size = markers[0].layoutParams.width
        assertEquals(0f, markers[0].x)
        assertEquals((map.width - size).toFloat(), markers[3].x)
        assertEquals(0f, markers[3].y)
        assertEquals((map.height - size).toFloat(), markers[2].y)

        // The list action goes through the activity's options menu.
        shadowOf(app.activity).clickMenuItem(R.id.action_traffic_list)
        AppDriver.settle(5000) { app.texts().containsAll(streets) }
        assertEquals("traffic_list_dest", app.destination)
        assertTrue(app.texts().containsAll(streets))
    }
}
