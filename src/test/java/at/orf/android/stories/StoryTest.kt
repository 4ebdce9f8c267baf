/*
 * Tests the stories web view. The front page URL comes from the KEY_RAB_API_BASEURL setting, and
 * the consent script is injected once a page finishes. The toolbar's back and next actions call
 * the web view's history. Robolectric's WebView never calls back by itself, so each test drives
 * the webViewClient and webChromeClient from the shadow itself. The tests check which links stay
 * in the view and which start other activities, that a permission request gets protected media
 * only, and that leaving right after a load works.
 */
package at.orf.android.stories

import android.content.Intent
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.WebView
import at.orf.android.R
import at.orf.android.push.util.PushNavigationController
import at.orf.android.testing.AppDriver
import at.orf.android.testing.AppTest
import at.orf.android.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StoryTest : AppTest() {

    /**
     * Looked up on each use, so it finds the web view of whatever screen is current.
     */
    private val AppDriver.webView get() = activity.findViewById<WebView>(R.id.web_view)

    @Test
    fun frontPageLoadsWithTheConsentScriptAndBackAndNextMove() {
        val app = AppDriver.launch()
        app.click(R.id.stories_dest)
        val web = shadowOf(app.webView)
        // The front page is the API base URL from the server's preference settings with
        // "Frontpage" appended.
        val frontpage = StandIn.server.preferenceSettings()["KEY_RAB_API_BASEURL"] + "Frontpage"
        assertEquals(frontpage, web.lastLoadedUrl)

        web.webViewClient.onPageFinished(app.webView, frontpage)
        // Finishing a page must evaluate a script that sets window.didomiConsent.
        assertTrue(web.lastEvaluatedJavascript.contains("window.didomiConsent"))

        val story = "https://tirol.orf.at/stories/1"
        web.pushEntryToHistory(frontpage)
        web.webViewClient.shouldOverrideUrlLoading(app.webView, story)
        assertEquals(story, web.lastLoadedUrl)
        // Robolectric's WebView keeps no history and reports no page loads by itself.
        web.pushEntryToHistory(story)
        web.webViewClient.onPageFinished(app.webView, story)
        // The back action must call goBack exactly once. Next is pressed only after the front page
        // reports finished again.
        app.click(R.id.action_back)
        assertEquals(1, web.goBackInvocations)
        web.webViewClient.onPageFinished(app.webView, frontpage)
        app.click(R.id.action_next)
        assertEquals(1, web.goForwardInvocations)
    }

    @Test
    fun givenUrlLoadsAndOnlyOrfLinksStayInTheStoryView() {
        val app = AppDriver.launch()
        // Opens a given story through the push router, the same route a breakingNews message
        // takes.
        PushNavigationController(app.activity, app.navController).navigate("breakingNews", "https://tirol.orf.at/stories/2")
        AppDriver.settle()
        val web = shadowOf(app.webView)
        assertEquals("https://tirol.orf.at/stories/2", web.lastLoadedUrl)

        // Uppercase and a trailing dot in the host, and a subdomain, still count as staying. Each
        // URL is loaded in place, and no activity starts.
        for (url in listOf("https://ORF.at./", "https://wetter.orf.at/tirol")) {
            web.webViewClient.shouldOverrideUrlLoading(app.webView, url)
            assertEquals(url, web.lastLoadedUrl)
            assertNull(shadowOf(app.activity).nextStartedActivity)
        }
        // Other hosts, even the API base's own story URL, open with VIEW. Mail links open with
        // SENDTO and phone links with DIAL, each carrying the URL as its data.
        val leaving = mapOf(
            "https://notorf.at/x" to Intent.ACTION_VIEW,
            StandIn.server.preferenceSettings()["KEY_RAB_API_BASEURL"] + "story/1" to Intent.ACTION_VIEW,
            "mailto:tirol@orf.at" to Intent.ACTION_SENDTO,
            "tel:+43512" to Intent.ACTION_DIAL,
        )
        for ((url, action) in leaving) {
            web.webViewClient.shouldOverrideUrlLoading(app.webView, url)
            val started = shadowOf(app.activity).nextStartedActivity
            assertEquals(action to url, started.action to started.data.toString())
        }
        // Links that leave are never loaded in the view, so the last URL loaded in place is
        // unchanged.
        assertEquals("https://wetter.orf.at/tirol", web.lastLoadedUrl)
    }

    @Test
    fun onlyProtectedMediaIsGrantedALinkNoAppHandlesIsIgnoredAndTheScreenCanBeLeftRightAfterALoad() {
        val app = AppDriver.launch()
        app.click(R.id.stories_dest)
        val web = shadowOf(app.webView)

        val granted = mutableListOf<String>()
        // Of the three requested resources, only protected media may be granted.
        web.webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse("https://tirol.orf.at/")
            override fun getResources() = arrayOf(RESOURCE_PROTECTED_MEDIA_ID, RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { granted += resources }
            override fun deny() {}
        })
        assertEquals(listOf(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID), granted)

        // With checkActivities on, these links have no handler and would throw if the exception
        // were not handled.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        web.webViewClient.shouldOverrideUrlLoading(app.webView, "mailto:tirol@orf.at")
        web.webViewClient.shouldOverrideUrlLoading(app.webView, "https://notorf.at/x")

        web.webViewClient.onPageFinished(app.webView, "https://tirol.orf.at/")
        app.click(R.id.live_dest)
        // Switching tabs right after a load must still settle on the live screen once 300 has
        // passed.
        AppDriver.advance(300)
        assertEquals("live_dest", app.destination)
    }
}
