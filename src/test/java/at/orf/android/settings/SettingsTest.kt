/*
 * Walks the settings and about screens. The imprint row opens the in-app web view, the GDPR row
 * opens the Didomi preferences dialog, and the push row opens the push screen. An autoplay switch
 * set in one launch must start live playback by itself at the next launch, as
 * MediaSessionConnection reports. The battery row asks for the exemption only while PowerManager
 * reports it missing. The about links leave the app as started activities.
 */
package at.orf.android.settings

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import android.webkit.WebView
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import android.support.v4.media.session.PlaybackStateCompat
import at.orf.android.R
import at.orf.android.player.MediaServiceInTest
import at.orf.android.service.common.MediaSessionConnection
import at.orf.android.testing.AppDriver
import at.orf.android.testing.AppTest
import io.didomi.sdk.Didomi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent.getKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppTest() {

    @Test
    fun rowsOpenImprintConsentAndPush() {
        val app = AppDriver.launch()
        app.click(R.id.settings_dest)

        app.click(R.id.imprint)
        assertEquals("webview_dest", app.destination)
        assertEquals("Impressum", app.activity.findViewById<TextView>(R.id.toolbar_title).text)
        val webView = app.activity.findViewById<WebView>(R.id.web_view)
        assertEquals("https://imprint.example/m/stories/datenschutz/", shadowOf(webView).lastLoadedUrl)
        // A mail link that no app handles is ignored, and the page can be left right after a load.
        shadowOf(app.activity.application).checkActivities(true)
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "mailto:tirol@orf.at")
        AppDriver.settle(100)
        // The page reports finished and the screen is left at once. advance(300) lets delayed work
        // run, which must not fail on the closed screen.
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        app.back()
        AppDriver.advance(300)
        shadowOf(app.activity.application).checkActivities(false)

        app.click(R.id.gdpr)
        val preferences = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Datenschutz-Einstellungen", shadowOf(preferences).title)
        // Declining in the dialog must leave the stored consent reading false.
        preferences.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        AppDriver.settle()
        assertEquals(false, Didomi.getStoredConsent(app.activity))

        app.click(R.id.push)
        assertEquals("push_dest", app.destination)
        assertEquals("Mitteilungen", app.activity.findViewById<TextView>(R.id.toolbar_title).text)
    }

    @Test
    fun autoplaySwitchIsKeptAndStartsTheLiveStreamAtTheNextStart() {
        val first = AppDriver.launch()
        first.click(R.id.settings_dest)
        // Only the switch is changed, and the activity is then finished, so nothing else carries
        // over to the second launch.
        first.click(R.id.auto_play_switch)
        first.activity.finish()

        val app = AppDriver.launch()
        val connection = getKoin().get<MediaSessionConnection>()
        // No play button is pressed in this launch, so reaching PLAYING can come only from the
        // kept setting.
        MediaServiceInTest.runUntil { connection.playbackState.value?.state == PlaybackStateCompat.STATE_PLAYING }
        assertEquals(PlaybackStateCompat.STATE_PLAYING, connection.playbackState.value?.state)
        app.click(R.id.settings_dest)
        assertTrue(app.activity.findViewById<CompoundButton>(R.id.auto_play_switch).isChecked)
    }

    @Test
    fun batteryRowAsksForTheExemptionOnlyWhileItIsMissing() {
        val app = AppDriver.launch()
        app.click(R.id.settings_dest)
        val button = app.activity.findViewById<Button>(R.id.batteryButton)
        button.performClick()
        val request = shadowOf(app.activity).nextStartedActivity
        // The request and the state are for the running app's own package.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS to "package:at.orf.android", request.action to request.dataString)

        val power = app.activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        shadowOf(power).setIgnoringBatteryOptimizations(app.activity.packageName, true)
        // The result code is 0, which is RESULT_CANCELED, yet the text below still changes, so the
        // button follows PowerManager rather than the result.
        shadowOf(app.activity).receiveResult(request, 0, null)
        AppDriver.settle()
        assertEquals("Ist aktiv", button.text)
        button.performClick()
        // Once the exemption exists, a click starts no activity.
        assertNull(shadowOf(app.activity).nextStartedActivity)
    }

    @Test
    fun aboutShowsItsLinks() {
        val app = AppDriver.launch()
        app.navigate(R.id.about_dest)
        assertTrue(app.texts().any { it.startsWith("© 2008 - ") })
        app.click(R.id.imprint)
        // Both links open outside the app as started activities, not as in-app destinations.
        assertEquals("https://tirol.example/impressum", shadowOf(app.activity).nextStartedActivity.data.toString())
        app.click(R.id.about)
        val about = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://tirol.example/app/ueber", about.action to about.data.toString())
    }
}
