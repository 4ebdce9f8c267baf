package at.orf.android.alarm

import android.app.AlarmManager
import android.app.TimePickerDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.media.MediaBrowserServiceCompat
import at.orf.android.R
import at.orf.android.alarm.models.AlarmModel
import at.orf.android.alarm.repository.AlarmSettingsRepository
import at.orf.android.alarm.ui.DayCheckbox
import at.orf.android.service.media.MusicService
import at.orf.android.testing.AppDriver
import at.orf.android.testing.AppTest
import at.orf.android.testing.StandIn
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AlarmTest : AppTest() {

    private val context get() = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val repository get() = GlobalContext.get().get<AlarmSettingsRepository>()

    private fun liveRequested() = StandIn.server.requests().any { it.contains("audio/live.wav") }

    /** Lets the media browser reach MusicService, as the system binds it. */
    @Before
    fun bindMusicService() {
        val app = RuntimeEnvironment.getApplication()
        val component = ComponentName(app, MusicService::class.java)
        val intent = Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(component)
        val service = Robolectric.buildService(MusicService::class.java, intent).create().get()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent))
    }

    @After
    fun systemClock() = DateTimeUtils.setCurrentMillisSystem()

    @Test
    fun nextAlarmDateRunsOverWeekdaysAndMidnight() {
        fun next(hour: Int, minute: Int, vararg days: Int) =
            AlarmModel(DateTime.now().withTime(hour, minute, 0, 0)).apply { days.forEach { repeatingDays[it].enabled = true } }.nextAlarmDate

        // Wednesday 10:00
        DateTimeUtils.setCurrentMillisFixed(DateTime(2024, 5, 15, 10, 0).millis)
        assertEquals(DateTime(2024, 5, 17, 7, 0), next(7, 0, 0, 4))
        assertEquals(DateTime(2024, 5, 15, 11, 0), next(11, 0, 2))
        assertEquals(DateTime(2024, 5, 22, 9, 0), next(9, 0, 2))
        assertEquals(DateTime(2024, 5, 20, 9, 0), next(9, 0, 0))
        // Sunday 23:30: Monday's 00:15 is the next day; a one-shot moves to tomorrow once its time has passed
        DateTimeUtils.setCurrentMillisFixed(DateTime(2024, 5, 19, 23, 30).millis)
        assertEquals(DateTime(2024, 5, 20, 0, 15), next(0, 15, 0))
        assertEquals(DateTime(2024, 5, 20, 0, 15), next(0, 15))
        assertEquals(DateTime(2024, 5, 19, 23, 45), next(23, 45))
    }
}
