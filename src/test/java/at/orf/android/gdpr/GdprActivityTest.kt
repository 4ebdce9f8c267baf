/*
 * Tests the GDPR consent activity under Robolectric. One test walks through the overview, the
 * social media choice and the cookies page, then checks the stored settings, the cookie, and the
 * hand-off to MainActivity with the start extras. The other test stores choices of different ages
 * and checks which ones let a start skip straight to the main activity.
 */
package at.orf.android.gdpr

import android.content.Intent
import android.view.View
import android.webkit.CookieManager
import at.orf.android.MainActivity
import at.orf.android.R
import at.orf.android.testing.AppDriver
import at.orf.android.testing.AppTest
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GdprActivityTest : AppTest() {

    /**
     * Starts the activity with a category and a url extra, which it must pass on to the main
     * activity.
     */
    private fun start(): GdprActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), GdprActivity::class.java)
            .putExtra("category", "news").putExtra("url", "https://news-portal.example/stories/1")
        return Robolectric.buildActivity(GdprActivity::class.java, intent).setup().get()
    }

    private fun repository(): GdprRepository = GlobalContext.get().get()

    /**
     * Clicks and then settles 100 ms, so fragment changes and saving finish before the next step.
     */
    private fun GdprActivity.tap(id: Int) {
        findViewById<View>(id).performClick()
        AppDriver.settle(100)
    }

    @Test
    fun overviewSocialMediaAndCookiesStoreTheChoiceAndHandOnToMain() {
        val gdpr = start()
        assertNotNull(gdpr.supportActionBar)
        assertTrue(gdpr.supportFragmentManager.findFragmentById(R.id.container) is GdprOverviewFragment)
        gdpr.tap(R.id.socialMediaSettings)
        gdpr.tap(R.id.only_once)
        gdpr.tap(R.id.saveButton)
        assertTrue(gdpr.supportFragmentManager.findFragmentById(R.id.container) is GdprCookiesOverviewFragment)
        gdpr.tap(R.id.acceptAllCookiesButton)

        val settings = repository().getSettings()
        assertEquals(GdprSettings.SOCIAL_ONLY_ONCE, settings.social)
        assertTrue(settings.marketingCookies)
        assertNotNull(settings.savedAt)
        assertEquals("oon-sm-activation=session", CookieManager.getInstance().getCookie("news-portal.example"))
        val main = shadowOf(gdpr).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals("news", main.getStringExtra("category"))
        assertEquals("https://news-portal.example/stories/1", main.getStringExtra("url"))
        assertTrue(gdpr.isFinishing)
    }

    @Test
    fun savedChoiceCounts180DaysOr18MonthsWithMarketingCookies() {
        // Stores a choice of the given age and reports whether the next start goes straight to
        // main.
        fun skipsToMain(marketing: Boolean, savedAt: DateTime): Boolean {
            repository().saveSettings(GdprSettings().apply { marketingCookies = marketing; this.savedAt = savedAt }, false)
            return shadowOf(start()).nextStartedActivity?.component?.className == MainActivity::class.java.name
        }
        // Without marketing cookies a choice holds 180 days: 179 days skips and 181 does not. With
        // them it holds 18 months: 17 skips and 19 does not.
        assertTrue(skipsToMain(false, DateTime().minusDays(179)))
        assertTrue(!skipsToMain(false, DateTime().minusDays(181)))
        assertTrue(skipsToMain(true, DateTime().minusMonths(17)))
        assertTrue(!skipsToMain(true, DateTime().minusMonths(19)))
    }
}
