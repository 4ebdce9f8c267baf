/*
 * Checks, under Robolectric, what a launcher start shows: the live destination first, and a bottom
 * navigation holding the five listed tabs in that order. It also checks that the toolbar is hidden
 * on the player and shown once settings opens, with the settings title in toolbar_title.
 */
package at.orf.android

import android.view.View
import at.orf.android.testing.AppDriver
import at.orf.android.testing.AppTest
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest : AppTest() {

    @Test
    fun launcherStartShowsThePlayerWithFiveTabs() {
        val app = AppDriver.launch()

        assertEquals("live_dest", app.destination)
        val tabs = app.activity.findViewById<BottomNavigationView>(R.id.bottom_nav_view)
        // Compares item ids in menu order, so a reordered or an extra tab fails as well.
        assertEquals(
            listOf(R.id.live_dest, R.id.on_demand_dest, R.id.stories_dest, R.id.video_news_dest, R.id.settings_dest),
            (0 until tabs.menu.size()).map { tabs.menu.getItem(it).itemId },
        )
        // The player hides the toolbar; settings shows it with its title copied into toolbar_title.
        assertEquals(View.GONE, app.activity.findViewById<View>(R.id.toolbar).visibility)
        app.navigate(R.id.settings_dest)
        assertEquals(View.VISIBLE, app.activity.findViewById<View>(R.id.toolbar).visibility)
        assertEquals(app.activity.getString(R.string.settings), app.activity.findViewById<android.widget.TextView>(R.id.toolbar_title).text)
    }
}
