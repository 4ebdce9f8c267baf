package at.orf.android.sleeptimer

import android.app.AlarmManager
import android.content.ComponentName
import android.content.Intent
import android.support.v4.media.session.PlaybackStateCompat
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.media.MediaBrowserServiceCompat
import at.orf.android.R
import at.orf.android.service.common.MediaSessionConnection
import at.orf.android.service.media.MusicService
import at.orf.android.testing.AppDriver
import at.orf.android.testing.AppTest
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

@RunWith(RobolectricTestRunner::class)
class SleepTimerTest : AppTest() {

    private val alarms get() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager::class.java))
    private val connection get() = GlobalContext.get().get<MediaSessionConnection>()

    /** Lets the media browser reach MusicService, as the system binds it. */
    @Before
    fun bindMusicService() {
        val app = RuntimeEnvironment.getApplication()
        val component = ComponentName(app, MusicService::class.java)
        val intent = Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(component)
        val service = Robolectric.buildService(MusicService::class.java, intent).create().get()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent))
    }

    private fun state() = connection.playbackState.value?.state

    /** Minutes from now to the scheduled sleep alarm. */
    private fun minutesAhead() = Math.round((alarms.peekNextScheduledAlarm()!!.triggerAtTime - System.currentTimeMillis()) / 60000.0)

    @Test
    fun eachOptionSetsItsEndTime() {
        val app = AppDriver.launch()
        app.navigate(R.id.sleep_timer_dest)
        for ((option, minutes) in listOf(R.id.min_15 to 15, R.id.min_45 to 45, R.id.min_60 to 60)) {
            app.click(option)
            assertEquals(minutes.toLong(), minutesAhead())
        }
    }
}
