/*
 * Tests the alarm under Robolectric through the shadow AlarmManager and the Koin repository. The
 * first test sets a repeating alarm on screen, checks that the settings are kept, and fires the
 * alarm to see a live stream request and the next alarm scheduled. The second test reschedules
 * from a boot broadcast, fires a one-shot alarm and checks that it switches off. The third test
 * fixes Joda's clock and checks nextAlarmDate across weekdays and midnight.
 */
package at.orf.android.alarm

import android.app.AlarmManager
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import at.orf.android.R
import at.orf.android.alarm.models.AlarmModel
import at.orf.android.alarm.repository.AlarmSettingsRepository
import at.orf.android.alarm.ui.DayCheckbox
import at.orf.android.player.MediaServiceInTest
import at.orf.android.testing.AppDriver
import at.orf.android.testing.AppTest
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AlarmTest : AppTest() {

    /**
     * Getters, so each access reads the current application, shadow and Koin instance rather than
     * ones captured before setup.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val repository get() = GlobalContext.get().get<AlarmSettingsRepository>()

    private fun liveRequests() = MediaServiceInTest.liveStreamRequests().size

    /**
     * Returns Joda time to the system clock after each test, since the date test fixes it.
     */
    @After
    fun systemClock() = DateTimeUtils.setCurrentMillisSystem()

    @Test
    fun alarmScreenKeepsItsSettingsAndTheFiredAlarmStartsLiveAndSchedulesTheNext() {
        val app = AppDriver.launch()
        app.navigate(R.id.alarm_dest)
        app.click(R.id.time)
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            updateTime(6, 30)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Ticks Monday and Friday; the summary below uses the app's German short day names.
        app.click(R.id.monday)
        app.click(R.id.friday)

        assertEquals("Mo., Fr um 06:30", app.activity.findViewById<TextView>(R.id.alarm_info).text)
        // The scheduled alarm must be a waking RTC alarm at exactly the model's next date.
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertEquals(repository.getSettingModel().nextAlarmDate.millis, alarm.triggerAtTime)

        // Leaving and reopening the screen must show the stored time, switch and days rather than
        // defaults.
        app.back()
        app.navigate(R.id.alarm_dest)
        assertEquals("06:30", app.activity.findViewById<TextView>(R.id.time).text)
        assertTrue(app.activity.findViewById<SwitchCompat>(R.id.alarm_switch).isChecked)
        assertEquals(listOf(true, false, false, false, true, false, false),
            listOf(R.id.monday, R.id.tuesday, R.id.wednesday, R.id.thursday, R.id.friday, R.id.saturday, R.id.sunday)
                .map { app.activity.findViewById<DayCheckbox>(it).checked })

        val before = liveRequests()
        // Firing the repeating alarm must produce a live stream request, leave one alarm (the
        // next) scheduled, and keep the alarm on.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        MediaServiceInTest.runUntil { liveRequests() > before }
        assertTrue(liveRequests() > before)
        assertEquals(1, alarms.scheduledAlarms.size)
        assertTrue(repository.getSettingModel().isEnabled)
    }

    @Test
    fun bootSchedulesAgainAndAOneShotFiredWhileTheAppIsClosedStartsLiveAndSwitchesOff() {
        // Only the media service is bound; the app is not launched.
        MediaServiceInTest.bind()
        repository.setAlarmTime(7, 0)
        repository.enableAlarm(true)

        // The boot broadcast schedules the alarm again from the stored settings.
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        AppDriver.settle(100)
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(repository.getSettingModel().nextAlarmDate.millis, alarm.triggerAtTime)

        val before = liveRequests()
        alarms.fireAlarm(alarm)
        MediaServiceInTest.runUntil { liveRequests() > before }
        assertTrue(liveRequests() > before)
        // A one-shot alarm, with no days enabled, switches itself off after firing and leaves
        // nothing scheduled.
        assertFalse(repository.getSettingModel().isEnabled)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun nextAlarmDateRunsOverWeekdaysAndMidnight() {
        // Builds a model for today at hour:minute and enables the repeatingDays at the given
        // indices; with no indices it is a one-shot. Going by the results below, 0 is Monday, 2 is
        // Wednesday and 4 is Friday.
        fun next(hour: Int, minute: Int, vararg days: Int) =
            AlarmModel(DateTime.now().withTime(hour, minute, 0, 0)).apply { days.forEach { repeatingDays[it].enabled = true } }.nextAlarmDate

        // Wednesday 10:00
        DateTimeUtils.setCurrentMillisFixed(DateTime(2024, 5, 15, 10, 0).millis)
        // Wednesday 10:00 with Monday and Friday: Friday comes first, two days later at 07:00.
        assertEquals(DateTime(2024, 5, 17, 7, 0), next(7, 0, 0, 4))
        // Wednesday itself at 11:00 is still ahead today.
        assertEquals(DateTime(2024, 5, 15, 11, 0), next(11, 0, 2))
        // At 09:00, today's time has passed, so the alarm falls on the same weekday a week later.
        assertEquals(DateTime(2024, 5, 22, 9, 0), next(9, 0, 2))
        // Monday only: the next Monday, five days later.
        assertEquals(DateTime(2024, 5, 20, 9, 0), next(9, 0, 0))
        // Sunday 23:30: Monday's 00:15 is the next day; a one-shot moves to tomorrow once its time has passed
        DateTimeUtils.setCurrentMillisFixed(DateTime(2024, 5, 19, 23, 30).millis)
        assertEquals(DateTime(2024, 5, 20, 0, 15), next(0, 15, 0))
        assertEquals(DateTime(2024, 5, 20, 0, 15), next(0, 15))
        assertEquals(DateTime(2024, 5, 19, 23, 45), next(23, 45))
        // A one-shot set on an earlier day rings today while its time is still ahead.
        assertEquals(DateTime(2024, 5, 19, 23, 45), AlarmModel(DateTime(2024, 5, 16, 23, 45)).nextAlarmDate)
    }
}
