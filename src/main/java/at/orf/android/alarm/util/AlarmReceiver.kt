/*
 * Broadcast receiver that fires the wake-up alarm and the sleep timer, and re-arms both after a
 * reboot. Each broadcast first builds a fresh SupportAlarmManager. On boot it restores the enabled
 * schedules from the two settings repositories; otherwise it reads the type code extra and
 * dispatches to the alarm or sleep-timer handler. The alarm handler starts live playback through
 * the injected media session connection, then re-schedules or disables the alarm. The sleep-timer
 * handler stops or pauses playback and switches the timer off.
 */
package at.orf.android.alarm.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.support.v4.media.session.PlaybackStateCompat
import at.orf.android.alarm.repository.AlarmSettingsRepository
import at.orf.android.service.common.MediaSessionConnection
import at.orf.android.service.media.PlayerMode
import at.orf.android.sleeptimer.SleepTimerRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import timber.log.Timber

class AlarmReceiver : BroadcastReceiver(), KoinComponent {

    /**
     * Assigned at the start of every onReceive, so every handler below can use it; reading it
     * before that throws.
     */
    private lateinit var supportAlarmManager: SupportAlarmManager
    private val mediaSessionConnection: MediaSessionConnection by inject()
    private val alarmSettingsRepository: AlarmSettingsRepository by inject()
    private val sleepTimerRepository: SleepTimerRepository by inject()

    override fun onReceive(context: Context?, intent: Intent?) {
        supportAlarmManager = SupportAlarmManager(context)
        if (intent?.action.equals(Intent.ACTION_BOOT_COMPLETED, ignoreCase = true)) {
            onBootCompleteReceived()
        } else {
            intent?.let {
                // A missing extra yields 0, which matches no branch in onEventReceived, so such a
                // broadcast does nothing.
                onEventReceived(it.getIntExtra("ALARM_MANAGER_TYPE", 0))
            }
        }
    }

    private fun onBootCompleteReceived() {
        //start alarm if needed
        handleBootCompleteAlarm()

        //start sleep timer if needed
        handleBootCompleteSleepTimer()
    }

    // 672364 = alarm, 672365 = sleep timer
    private fun onEventReceived(alarmType: Int) {
        when (alarmType) {
            672364 -> onAlarmReceived()
            672365 -> onSleepTimerReceived()
        }
    }

    private fun handleBootCompleteAlarm() {
        if (alarmSettingsRepository.getSettingModel().isEnabled) {
            // Re-arms from the stored next alarm date, because alarms scheduled with AlarmManager
            // do not survive a reboot.
            supportAlarmManager.setAlarm(alarmSettingsRepository.getSettingModel().nextAlarmDate, 672364)
        }
    }

    private fun handleBootCompleteSleepTimer() {
        if (sleepTimerRepository.getSettingModel().isEnabled) {
            supportAlarmManager.setAlarm(sleepTimerRepository.getSettingModel().sleepTimerTime, 672365)
        }
    }

    private fun onAlarmReceived() {
        Timber.d("alarm clock receiver triggered !!!")
        playLiveStream()

        //check if alarm is repeated and set next day
        if (alarmSettingsRepository.getSettingModel().isEnabled && alarmSettingsRepository.getSettingModel().isRepeating) {
            supportAlarmManager.setAlarm(alarmSettingsRepository.getSettingModel().nextAlarmDate, 672364)
        }

        // A one-shot alarm is marked disabled after firing, so handleBootCompleteAlarm will not
        // schedule it again after a later reboot.
        if (!alarmSettingsRepository.getSettingModel().isRepeating) {
            alarmSettingsRepository.enableAlarm(false)
        }
    }

    private fun onSleepTimerReceived() {
        Timber.d("sleep timer receiver triggered !!!")
        stopOrPauseStream()
        // Disabling the timer after it fires keeps handleBootCompleteSleepTimer from scheduling it
        // again on the next boot.
        sleepTimerRepository.enableSleepTimer(false)
    }

    private fun playLiveStream() {
        // sendPlayLiveCommand signals failure with false. In that case one more attempt is made
        // 5000 ms later on the main dispatcher, and the result of that attempt is not checked.
        if (!mediaSessionConnection.sendPlayLiveCommand()) {
            //try it again after 5 seconds
            GlobalScope.launch(Dispatchers.Main) {
                delay(5000)
                mediaSessionConnection.sendPlayLiveCommand()
            }
        }
    }

    private fun stopOrPauseStream() {
        // Read only in the branches whose playback state shows a connected session.
        val transportControls by lazy { mediaSessionConnection.transportControls }
        if (mediaSessionConnection.playbackState.value?.state == PlaybackStateCompat.STATE_BUFFERING || mediaSessionConnection.playbackState.value?.state == PlaybackStateCompat.STATE_PLAYING || mediaSessionConnection.playbackState.value?.state == PlaybackStateCompat.STATE_PAUSED) {
            if (mediaSessionConnection.playbackState.value?.state == PlaybackStateCompat.STATE_BUFFERING || mediaSessionConnection.playbackState.value?.state == PlaybackStateCompat.STATE_PLAYING) {
                // Only a buffering or playing session is acted on: live mode is stopped, on-demand
                // and podcast mode are paused, and a paused state or any other mode is left as it
                // is.
                when (mediaSessionConnection.currentPlayerMode.value) {
                    PlayerMode.LIVE -> transportControls.stop()
                    PlayerMode.ON_DEMAND, PlayerMode.PODCAST -> transportControls.pause()
                    else -> {
                    }
                }
            }
        }
    }
}
