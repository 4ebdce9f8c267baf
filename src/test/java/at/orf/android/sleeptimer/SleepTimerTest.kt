/*
 * Covers the sleep timer. Option buttons schedule an alarm that the shadow AlarmManager lets the
 * test read and fire, and MediaSessionConnection shows what firing does to playback. Live playback
 * is stopped and the switch turns off, on-demand playback is paused, and a broadcast to
 * AlarmReceiver with only the media service bound just turns the timer off. A final test checks
 * the end time each option sets.
 */
package at.orf.android.sleeptimer

import android.app.AlarmManager
import android.content.Intent
import android.support.v4.media.session.PlaybackStateCompat
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import at.orf.android.R
import at.orf.android.alarm.util.AlarmReceiver
import at.orf.android.player.MediaServiceInTest
import at.orf.android.service.common.MediaSessionConnection
import at.orf.android.service.media.PlayerMode
import at.orf.android.testing.AppDriver
import at.orf.android.testing.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class SleepTimerTest : AppTest() {

    /**
     * Getters, so each use reads the current application's alarm manager and the current Koin
     * context.
     */
    private val alarms get() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager::class.java))
    private val connection get() = GlobalContext.get().get<MediaSessionConnection>()

    /**
     * Null while the connection has no playback state yet.
     */
    private fun state() = connection.playbackState.value?.state

    /** Minutes from now to the scheduled sleep alarm. */
    private fun minutesAhead() = Math.round((alarms.peekNextScheduledAlarm()!!.triggerAtTime - System.currentTimeMillis()) / 60000.0)

    @Test
    fun thirtyMinutesCountDownAndFiringStopsLivePlaybackAndSwitchesOff() {
        val app = AppDriver.launch()
        app.click(R.id.play_pause_button)
        MediaServiceInTest.runUntil { state() == PlaybackStateCompat.STATE_PLAYING }
        app.navigate(R.id.sleep_timer_dest)

        app.click(R.id.min_30)
        // For 30 minutes the trigger is about 1,800,000 ms ahead. That divided by 60000.0 is just
        // under 30 and rounds to 30, so the few milliseconds spent before this read do not matter.
        assertEquals(30, minutesAhead())
        AppDriver.advance(200)
        assertTrue(app.activity.findViewById<SwitchCompat>(R.id.alarm_switch).isChecked)
        val time = app.activity.findViewById<TextView>(R.id.time)
        // The countdown runs on its own timer thread, in real seconds.
        AppDriver.settle(3000) { time.text.toString() < "29:58" }
        assertTrue(time.text.toString() < "29:58" && time.text.startsWith("29:"))

        // Fires the scheduled alarm directly instead of letting 30 minutes pass.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        // For live playback either STOPPED or NONE is accepted as ended.
        MediaServiceInTest.runUntil { state() == PlaybackStateCompat.STATE_STOPPED || state() == PlaybackStateCompat.STATE_NONE }
        assertTrue(state() != PlaybackStateCompat.STATE_PLAYING)
        AppDriver.advance(200)
        assertFalse(app.activity.findViewById<SwitchCompat>(R.id.alarm_switch).isChecked)
    }

    @Test
    @Config(qualifiers = "h1400dp")
    fun firingPausesOnDemandPlayback() {
        val app = AppDriver.launch()
        app.click(R.id.on_demand_dest)
        // The on-demand list loads from the server, so the test waits for the row before tapping
        // it.
        AppDriver.settle { app.texts().contains("Bericht aus dem Landtag") }
        app.clickText("Bericht aus dem Landtag")
        MediaServiceInTest.runUntil { connection.currentPlayerMode.value == PlayerMode.ON_DEMAND && state() == PlaybackStateCompat.STATE_PLAYING }
        app.navigate(R.id.sleep_timer_dest)
        app.click(R.id.min_15)

        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        // For on-demand playback the alarm must pause, not stop.
        MediaServiceInTest.runUntil { state() == PlaybackStateCompat.STATE_PAUSED }
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state())
    }

    @Test
    fun firingWhileTheAppIsClosedOnlySwitchesTheTimerOff() {
        // Only the media service is bound, and no activity is launched.
        MediaServiceInTest.bind()
        val repository = GlobalContext.get().get<SleepTimerRepository>()
        repository.enableSleepTimer(true)
        val context = RuntimeEnvironment.getApplication()
        // An explicit broadcast to AlarmReceiver delivers the alarm without AlarmManager.
        // settle(100) lets the receiver's work finish before the setting is read.
        context.sendBroadcast(Intent(context, AlarmReceiver::class.java).putExtra("ALARM_MANAGER_TYPE", 672365))
        AppDriver.settle(100)
        assertFalse(repository.getSettingModel().isEnabled)
    }

    @Test
    fun eachOptionSetsItsEndTime() {
        val app = AppDriver.launch()
        app.navigate(R.id.sleep_timer_dest)
        // The options are clicked one after another on the same screen, so each check reads the
        // alarm left by the latest click.
        for ((option, minutes) in listOf(R.id.min_15 to 15, R.id.min_45 to 45, R.id.min_60 to 60)) {
            app.click(option)
            assertEquals(minutes.toLong(), minutesAhead())
        }
    }
}
