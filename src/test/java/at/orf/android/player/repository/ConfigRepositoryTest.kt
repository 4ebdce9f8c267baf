/*
 * Checks how launching the app fills the config preferences from what StandIn.server serves as
 * config.json. The first test launches with the server answering, then reads the three stream URLs
 * back through ConfigRepository and the measurement and consent keys straight from the
 * SharedPreferences that Koin hands out. The second test makes config.json fail with status 500
 * before launch and expects the string-resource defaults, with no base content path stored.
 */
package at.orf.android.player.repository

import android.content.SharedPreferences
import at.orf.android.R
import at.orf.android.testing.AppDriver
import at.orf.android.testing.AppTest
import at.orf.android.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent.get
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConfigRepositoryTest : AppTest() {

    /**
     * A getter, so each use reads the application of the test that is running rather than one
     * captured when the instance was built.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun startLoadsTheServedConfigIntoThePreferences() {
        AppDriver.launch()
        val prefs = get<SharedPreferences>(SharedPreferences::class.java)
        val repository = get<ConfigRepository>(ConfigRepository::class.java)
        // Expected URLs are built from the server's base URL, so the asserts hold at whatever
        // address the server answers in this run.
        val base = StandIn.server.baseUrl()

        assertEquals("${base}audio/live.wav", repository.getLiveUrl(context))
        assertEquals("${base}audio/ondemand", repository.getOnDemandPreUrl(context))
        assertEquals("${base}audio/shoutcast.wav", repository.getShoutcastLiveUrl(context))
        assertEquals("RedCont/KulturUndFreizeit/KulturUeberblick/standin", prefs.getString(KEY_OEWA_BASECONTENTPATH, null))
        assertEquals("standin-offer", prefs.getString(KEY_OEWA_OFFERID, null))
        assertEquals("${base}iomb", prefs.getString(KEY_OEWA_IOMB_BASEURL, null))
        assertEquals("stand-in-didomi-key", prefs.getString("KEY_DIDOMI_APIKEY", null))
    }

    @Test
    fun aFailedConfigRequestLeavesTheDefaults() {
        // The failure is registered before launch so that the config request made during start
        // sees it; clearing it in finally keeps it from reaching later requests even when launch
        // throws.
        StandIn.server.fail("config.json", 500)
        try {
            AppDriver.launch()
        } finally {
            StandIn.server.clearFailures()
        }
        val prefs = get<SharedPreferences>(SharedPreferences::class.java)
        val repository = get<ConfigRepository>(ConfigRepository::class.java)

        assertEquals(context.getString(R.string.live_stream_url), repository.getLiveUrl(context))
        assertEquals(context.getString(R.string.on_demand_stream_url_pre), repository.getOnDemandPreUrl(context))
        // contains() rather than a null check: nothing at all may have been written under this
        // key.
        assertFalse(prefs.contains(KEY_OEWA_BASECONTENTPATH))
    }
}
