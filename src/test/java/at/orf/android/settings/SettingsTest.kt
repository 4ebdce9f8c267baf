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
import at.orf.android.R
import at.orf.android.testing.AppDriver
import at.orf.android.testing.AppTest
import at.orf.android.testing.StandIn
import io.didomi.sdk.Didomi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppTest() {

    private fun AppDriver.back() {
        activity.onBackPressedDispatcher.onBackPressed()
        AppDriver.settle()
    }

    @Test
    fun batteryRowAsksForTheExemptionOnlyWhileItIsMissing() {
        val app = AppDriver.launch()
        app.click(R.id.settings_dest)
        val button = app.activity.findViewById<Button>(R.id.batteryButton)
        button.performClick()
        val request = shadowOf(app.activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)

        val power = app.activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        shadowOf(power).setIgnoringBatteryOptimizations("at.orf.android.orftirol", true)
        shadowOf(app.activity).receiveResult(request, 0, null)
        AppDriver.settle()
        assertEquals("Ist aktiv", button.text)
        button.performClick()
        assertNull(shadowOf(app.activity).nextStartedActivity)
    }

    @Test
    fun aboutShowsItsLinks() {
        val app = AppDriver.launch()
        app.navigate(R.id.about_dest)
        assertTrue(app.texts().any { it.startsWith("© 2008 - ") })
        app.click(R.id.imprint)
        assertEquals("https://tirol.example/impressum", shadowOf(app.activity).nextStartedActivity.data.toString())
        app.click(R.id.about)
        val about = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://tirol.example/app/ueber", about.action to about.data.toString())
    }
}
