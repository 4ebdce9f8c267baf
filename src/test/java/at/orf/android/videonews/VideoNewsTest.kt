package at.orf.android.videonews

import android.webkit.JavascriptInterface
import android.webkit.WebView
import at.orf.android.R
import at.orf.android.push.util.PushNavigationController
import at.orf.android.testing.AppDriver
import at.orf.android.testing.AppTest
import at.orf.android.testing.StandIn
import at.orf.android.video.VideoActivity
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VideoNewsTest : AppTest() {

    /**
     * This taps the view with the destination's id and waits up to the default 1.5 s for the title
     * that marks that area's list as loaded.
     */
    private fun AppDriver.openVideoNews(shows: String) {
        click(R.id.video_news_dest)
        AppDriver.settle { texts().contains(shows) }
    }

    /**
     * The tests expect index 1 once Südtirol is chosen.
     */
    private fun AppDriver.selectedTab() = activity.findViewById<TabLayout>(R.id.tab_layout).selectedTabPosition

    @Test
    fun tirolVideosShowAndAVideoOpensItsPageWithTheAdvertisingId() {
        val app = AppDriver.launch()
        app.openVideoNews("Tirol kompakt am Abend")
        // There is no area parameter, and the server answers a bare /videonews with the tirol
        // videos.
        assertTrue(StandIn.server.requests().any { it.endsWith("/videonews") })

        app.clickText("Tirol kompakt am Abend")
        // Robolectric records the started intent instead of launching it, so the test builds
        // VideoActivity from it by hand.
        val intent = shadowOf(app.activity).nextStartedActivity
        assertTrue(intent.getStringExtra("url")!!.endsWith("/feeds/video/tk1"))
        val webView = Robolectric.buildActivity(VideoActivity::class.java, intent).setup().get()
            .findViewById<WebView>(R.id.web_view)
        // The page load may be queued on the main looper, so this waits until a URL has been
        // loaded.
        AppDriver.settle { shadowOf(webView).lastLoadedUrl != null }
        assertEquals(intent.getStringExtra("url"), shadowOf(webView).lastLoadedUrl)
        // Robolectric has no Google Play services, so the id the page reads is null.
        val orfonapp = shadowOf(webView).getJavascriptInterface("orfonapp")
        // The bridge is typed as Any, so its method is found by reflection; a WebView exposes only
        // @JavascriptInterface methods to the page, hence the check.
        val getId = orfonapp.javaClass.getMethod("getAdvertisingId").apply { isAccessible = true }
        assertTrue(getId.isAnnotationPresent(JavascriptInterface::class.java))
        assertNull(getId.invoke(orfonapp))
        // A link of the page that no app handles is ignored.
        shadowOf(app.activity.application).checkActivities(true)
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "https://tirol.orf.at/"))
    }

    @Test
    fun areaChoiceIsKeptAndAPushAreaOverridesIt() {
        val app = AppDriver.launch()
        app.openVideoNews("Tirol kompakt am Abend")
        app.clickText("Südtirol")
        AppDriver.settle { app.texts().contains("Südtirol kompakt am Abend") }
        // The server matches areas by this lowercase key.
        assertTrue(StandIn.server.requests().any { it.endsWith("/videonews?area=suedtirol") })

        // Leaving for the live screen and coming back shows the chosen area is kept.
        app.click(R.id.live_dest)
        app.openVideoNews("Südtirol kompakt am Abend")
        assertEquals(1, app.selectedTab())

        // Tirol is kept now, so only the push target can bring Südtirol back.
        app.clickText("Tirol")
        app.click(R.id.live_dest)
        // This navigates as opening a push would, with a target that names the Südtirol area.
        PushNavigationController(app.activity, app.navController).navigate("kompakt_suedtirol", null)
        AppDriver.settle { app.texts().contains("Südtirol kompakt am Abend") }
        assertEquals(1, app.selectedTab())
    }
}
