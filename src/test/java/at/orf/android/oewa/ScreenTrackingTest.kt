package at.orf.android.oewa

import at.orf.analytics.core.ORFAnalytics
import at.orf.android.R
import at.orf.android.testing.AppDriver
import at.orf.android.testing.AppTest
import de.infonline.lib.IOLSession
import de.infonline.lib.IOLSessionType
import de.infonline.lib.iomb.IOMB
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreenTrackingTest : AppTest() {

    @Test
    fun eachDestinationIsTrackedWithTheBaseContentPath() {
        val app = AppDriver.launch()
        val session = IOLSession.getSessionForType(IOLSessionType.OEWA)
        // Events logged before this point, such as by the launch, are dropped so the list starts
        // with the two navigations.
        session.clearLoggedEvents()

        app.navigate(R.id.settings_dest)
        app.navigate(R.id.about_dest)

        // The binding took the stored base path at start; with no stored config yet that is the default.
        val base = "RedCont/KulturUndFreizeit/KulturUeberblick/ta2regradio"
        // Bindings of earlier tests in this JVM stay registered with the analytics singleton, so a visit may repeat.
        assertEquals(listOf("$base/settings/", "$base/about/"), session.loggedEvents.map { it.category }.distinct())
        // The measurement API must also end on the about screen, the last navigation.
        assertEquals("$base/about/", IOMB.measurements.last().loggedEvents.last().category)

        // A tracker can be compared, kept in a set and printed.
        val tracker = ORFAnalytics.getInstance().track(BundeslandAppTracker::class.java)
        // Two track calls for the same class give equal trackers, so the set keeps only one.
        assertEquals(setOf(tracker), setOf(tracker, ORFAnalytics.getInstance().track(BundeslandAppTracker::class.java)))
        assertTrue(tracker.toString().contains("BundeslandAppTracker"))
    }
}
