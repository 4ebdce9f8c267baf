/*
 * Runs the sleep timer screen. Radio buttons pick a 15, 30, 45 or 60 minute option, and a switch
 * turns the timer on or off. Each user action goes to SleepTimerViewModel, which persists it. The
 * fragment reacts only through the observed setting LiveData: it redraws the option, switch and
 * time, restarts a once-per-second countdown, and sets or cancels a system alarm. The observer
 * must fire once before isEnabled or the timer is used, because sleepTimerModel is lateinit.
 */
package at.orf.android.sleeptimer

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import at.orf.android.R
import at.orf.android.alarm.util.SupportAlarmManager
import at.orf.android.databinding.FragmentSleeptimerBinding
import java.util.Timer
import org.joda.time.DateTime
import org.joda.time.Period
import org.joda.time.format.PeriodFormatter
import org.joda.time.format.PeriodFormatterBuilder
import org.koin.androidx.viewmodel.ext.android.getViewModel

class SleepTimerFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; the binding getter throws outside that
     * window.
     */
    private var _binding: FragmentSleeptimerBinding? = null
    /**
     * Keeps the running countdown so stopTimer can cancel it; animateUiTime stops it before each
     * restart so only one runs.
     */
    private var timer: Timer? = null
    /**
     * Assigned only by the settings observer and read by every update method.
     */
    private lateinit var sleepTimerModel: SleepTimerModel

    lateinit var sleepTimerViewModel: SleepTimerViewModel
    private val binding get() = _binding!!

    private var supportAlarmManager : SupportAlarmManager? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = FragmentSleeptimerBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The countdown thread writes into the view, so it is cancelled before the binding is
        // dropped.
        stopTimer()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view model must exist before the listeners and the observer that use it are
        // attached.
        sleepTimerViewModel = getViewModel()
        initAlarmManager()
        initRadioClickListeners()
        initEnabledSwitchListener()
        observeSettings()
    }

    private fun observeSettings() {
        // Every repository save posts a new model, so every change re-derives the whole screen
        // from the stored state.
        sleepTimerViewModel.setting.observe(viewLifecycleOwner, { setting ->
            sleepTimerModel = setting
            updateUiTime()
            updateUiOptions()
            updateUiAlarmSwitch()
            animateUiTime()
            updateAlarm()
        })
    }

    private fun initAlarmManager() {
        supportAlarmManager = SupportAlarmManager(context)
    }

    private fun initEnabledSwitchListener() {
        binding.alarmSwitch.setOnClickListener {
            // Enabling or disabling also recomputes the end time from the stored option. Each call
            // saves and posts separately.
            sleepTimerViewModel.enableSleepTimer(binding.alarmSwitch.isChecked)
            sleepTimerViewModel.setNewSleepTime()
        }
    }

    private fun animateUiTime() {
        if(isEnabled()) {
            stopTimer()
            startTimer()
        } else {
            stopTimer()
        }
    }

    private fun isEnabled() = sleepTimerModel.isEnabled

    private fun startTimer() {
        // Ticks every second from now on a non-daemon thread; the view is written on the main thread.
        timer = kotlin.concurrent.timer("COUNTDOWN_TIMER_THREAD", false, 0, 1000) {
            // For example, with an end time of 10:30:00 and a current time of 10:15:20, the period
            // is 15 minutes 40 seconds, printed as "15:40". Once the end time has passed, the
            // timer cancels itself.
            val timerPeriod = Period(DateTime.now(), sleepTimerModel.sleepTimerTime)
            if (sleepTimerModel.sleepTimerTime.isBeforeNow) {
                stopTimer()
                return@timer
            }
            val periodFormatter: PeriodFormatter =
                PeriodFormatterBuilder().printZeroAlways().minimumPrintedDigits(2)
                    .appendMinutes().appendSeparator(":").appendSeconds().toFormatter()

            // Safe calls skip the write when the fragment is detached or its view has been
            // destroyed by the time this runs.
            activity?.runOnUiThread { _binding?.time?.text = periodFormatter.print(timerPeriod) }
        }
    }

    private fun stopTimer() { timer?.cancel() }

    // The switch state is applied after a short delay.
    private fun updateUiAlarmSwitch() {
        Handler().postDelayed({
            // Reads isEnabled when the delayed post runs, not when it was scheduled.
            binding.alarmSwitch.setChecked(isEnabled())
        }, 100)
    }

    private fun updateUiTime() {
        // Shows a fixed starting text until the first tick replaces it. The when has no else, so
        // an unknown option leaves the text unchanged.
        when(sleepTimerModel.selectedOption) {
            ALARM_OPTION_15 -> binding.time.text = "14:59"
            ALARM_OPTION_30 -> binding.time.text = "29:59"
            ALARM_OPTION_45 -> binding.time.text = "44:59"
            ALARM_OPTION_60 -> binding.time.text = "59:59"
        }
    }

    private fun updateUiOptions() {
        // As in updateUiTime, an option outside the four constants checks no button.
        when(sleepTimerModel.selectedOption) {
            ALARM_OPTION_15 -> binding.radioGroup.check(R.id.min_15)
            ALARM_OPTION_30 -> binding.radioGroup.check(R.id.min_30)
            ALARM_OPTION_45 -> binding.radioGroup.check(R.id.min_45)
            ALARM_OPTION_60 -> binding.radioGroup.check(R.id.min_60)
        }
    }

    private fun initRadioClickListeners() {
        binding.min15.setOnClickListener {
            optionClicked(ALARM_OPTION_15)
        }
        binding.min30.setOnClickListener {
            optionClicked(ALARM_OPTION_30)
        }
        binding.min45.setOnClickListener {
            optionClicked(ALARM_OPTION_45)
        }
        binding.min60.setOnClickListener {
            optionClicked(ALARM_OPTION_60)
        }
    }

    /**
     * Choosing an option stores a new end time counted from now and enables the timer.
     */
    private fun optionClicked(selectedOption: Int) {
        // The option is stored first because setNewSleepTime reads it back from the store to
        // compute the end time. For example, choosing 45 at 10:00 stores 10:45 and enables the
        // timer.
        sleepTimerViewModel.selectedOption(selectedOption)
        sleepTimerViewModel.setNewSleepTime()
        sleepTimerViewModel.enableSleepTimer(true)
    }

    private fun updateAlarm() {
        // Both branches use SLEEP_ALARM_ID, so cancelAlarm addresses the same alarm that setAlarm
        // scheduled.
        if(isEnabled()) {
            setAlarm(sleepTimerModel.sleepTimerTime)
        } else {
            cancelAlarm()
        }
    }

    private fun setAlarm(alarmDateTime: DateTime) {
        // The safe call does nothing if initAlarmManager has not run.
        supportAlarmManager?.setAlarm(alarmDateTime, SLEEP_ALARM_ID)
    }

    private fun cancelAlarm() {
        supportAlarmManager?.cancelAlarm(SLEEP_ALARM_ID)
    }

    companion object {
        private const val SLEEP_ALARM_ID = 672365
    }
}
