/*
 * Shows and edits one alarm setting: its time, seven repeat days and an on/off switch. Clicks and
 * picker results go to AlarmViewModel. Each settings emission is stored in alarmModel, drawn into
 * the views, and then used to schedule or cancel the system alarm through SupportAlarmManager. No
 * click schedules anything itself; it waits for the updated setting to come back through LiveData.
 * alarmModel can be used only after the first emission.
 */
package at.orf.android.alarm.ui

import android.app.TimePickerDialog
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TimePicker
import androidx.fragment.app.Fragment
import at.orf.android.R
import at.orf.android.alarm.models.AlarmModel
import at.orf.android.alarm.util.SupportAlarmManager
import at.orf.android.databinding.FragmentAlarmBinding
import org.joda.time.DateTime
import org.joda.time.LocalDate
import org.koin.androidx.viewmodel.ext.android.getViewModel
import timber.log.Timber

class AlarmFragment : Fragment(), TimePickerDialog.OnTimeSetListener {

    /**
     * Cleared in onDestroyView so the fragment, which can outlive its view, does not hold the
     * destroyed view tree.
     */
    private var _binding: FragmentAlarmBinding? = null

    /**
     * Set only by the settings observer, so showTimePicker and the update methods need the first
     * emission to have arrived.
     */
    private lateinit var alarmModel: AlarmModel
    /**
     * setAlarm and cancelAlarm use safe calls, so nothing is scheduled or cancelled while this is
     * null.
     */
    private var supportAlarmManager: SupportAlarmManager? = null
    lateinit var alarmViewModel: AlarmViewModel

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        _binding = FragmentAlarmBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        alarmViewModel = getViewModel()
        // Created before observeSettings so that the first emission, which ends in updateAlarm,
        // finds the manager ready.
        initAlarmManager()

        initTimePickerListener()
        initDayClickListeners()
        initEnabledSwitchListener()

        observeSettings()
    }

    private fun observeSettings() {
        // Bound to viewLifecycleOwner, so the observer is removed with the view and never touches
        // a cleared binding.
        alarmViewModel.setting.observe(viewLifecycleOwner, { alarmSettings ->
                                           alarmModel = alarmSettings
                                           updateUiTime()
                                           updateUiDays()
                                           updateUiAlarmSwitch()
                                           updateAlarmInfo()
                                           updateAlarm()
                                       })
    }

    private fun initTimePickerListener() {
        binding.time.setOnClickListener {
            showTimePicker()
        }
    }

    private fun showTimePicker() {
        val hour: Int = alarmModel.alarmTime.hourOfDay().get()
        val min: Int = alarmModel.alarmTime.minuteOfHour().get()
        // The dialog opens at the stored time, and its 12- or 24-hour layout follows the device
        // setting. Since this fragment is the listener, the result arrives in onTimeSet.
        TimePickerDialog(
                activity,
                this,
                hour,
                min,
                DateFormat.is24HourFormat(activity)
        ).show()
    }

    override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
        // The text and the alarm change only when the new setting is emitted back.
        alarmViewModel.setAlarmTime(hourOfDay, minute)
    }

    private fun initAlarmManager() {
        supportAlarmManager = SupportAlarmManager(context)
    }

    private fun initEnabledSwitchListener() = binding.alarmSwitch.setOnCheckedChangeListener { _, isChecked: Boolean ->
        alarmViewModel.enableAlarmTimer(isChecked)
    }

    private fun updateUiAlarmSwitch() {
        // Assigning isChecked fires the listener from initEnabledSwitchListener only when the
        // value changes, and that listener sends the same value back to the view model.
        binding.alarmSwitch.isChecked = alarmModel.isEnabled
    }

    private fun updateUiTime() {
        binding.time.text = alarmModel.alarmTime.toString("HH:mm")
    }

    /**
     * Indices 0 to 6 mean Monday to Sunday, the same mapping that initDayClickListeners and
     * updateAlarmInfo use. repeatingDays needs at least seven entries.
     */
    private fun updateUiDays() {
        binding.monday.updateState(alarmModel.repeatingDays[0].enabled)
        binding.tuesday.updateState(alarmModel.repeatingDays[1].enabled)
        binding.wednesday.updateState(alarmModel.repeatingDays[2].enabled)
        binding.thursday.updateState(alarmModel.repeatingDays[3].enabled)
        binding.friday.updateState(alarmModel.repeatingDays[4].enabled)
        binding.saturday.updateState(alarmModel.repeatingDays[5].enabled)
        binding.sunday.updateState(alarmModel.repeatingDays[6].enabled)
    }

    private fun updateAlarmInfo() {
        if (alarmModel.isEnabled) {
            binding.alarmInfo.visibility = View.VISIBLE
            if (alarmModel.isRepeating) {
                val enabledDays = alarmModel.repeatingDays.filter { it.enabled }
                var nextAlarmDay = ""
                // Days are joined with "., " and the time follows the last one. Example: with days
                // 0 and 4 enabled at 07:30, this gives the Monday text, "., ", the Friday text,
                // then " um 07:30".
                enabledDays.forEachIndexed { i, alarmDay ->
                    nextAlarmDay += when(alarmDay.day) {
                        0 -> getString(R.string.day_monday)
                        1 -> getString(R.string.day_tuesday)
                        2 -> getString(R.string.day_wednesday)
                        3 -> getString(R.string.day_thursday)
                        4 -> getString(R.string.day_friday)
                        5 -> getString(R.string.day_saturday)
                        6 -> getString(R.string.day_sunday)
                        else -> ""
                    }
                    if (enabledDays.lastIndex != i) {
                        nextAlarmDay += "., "
                    } else {
                        nextAlarmDay += " um ${alarmModel.alarmTime.toString("HH:mm")}"
                    }
                }
                binding.alarmInfo.text = nextAlarmDay
            } else {
                // Only calendar dates are compared. A nextAlarmDate on any later date shows the
                // tomorrow text, and one on today or earlier shows the today text.
                binding.alarmInfo.text = when {
                    alarmModel.nextAlarmDate.toLocalDate().isAfter(LocalDate.now()) -> getString(R.string.alarm_clock_tomorrow, alarmModel.alarmTime.toString("HH:mm"))
                    else -> getString(R.string.alarm_clock_today, alarmModel.alarmTime.toString("HH:mm"))
                }
            }
        } else {
            binding.alarmInfo.visibility = View.GONE
        }
    }

    private fun initDayClickListeners() {
        // Each click flips the box at once and then reports the new state. The next emission sets
        // the box again from the model.
        binding.monday.setOnClickListener { binding.monday.updateState(!binding.monday.checked); dayClicked(0, binding.monday.checked) }
        binding.tuesday.setOnClickListener { binding.tuesday.updateState(!binding.tuesday.checked); dayClicked(1, binding.tuesday.checked) }
        binding.wednesday.setOnClickListener { binding.wednesday.updateState(!binding.wednesday.checked); dayClicked(2, binding.wednesday.checked) }
        binding.thursday.setOnClickListener { binding.thursday.updateState(!binding.thursday.checked); dayClicked(3, binding.thursday.checked) }
        binding.friday.setOnClickListener { binding.friday.updateState(!binding.friday.checked); dayClicked(4, binding.friday.checked) }
        binding.saturday.setOnClickListener { binding.saturday.updateState(!binding.saturday.checked); dayClicked(5, binding.saturday.checked) }
        binding.sunday.setOnClickListener { binding.sunday.updateState(!binding.sunday.checked); dayClicked(6, binding.sunday.checked) }
    }

    private fun dayClicked(dayNumber: Int, isDaySelected: Boolean) {
        alarmViewModel.setRepeatingDay(dayNumber, isDaySelected)
        // Picking or clearing a day also turns the alarm on, so the switch shows on after the
        // emission.
        alarmViewModel.enableAlarmTimer(true)
    }

    private fun updateAlarm() {
        Timber.d(alarmModel.nextAlarmDate.toString())
        // This runs on every emission, so any change to the time, days or switch reschedules or
        // cancels at once.
        if (alarmModel.isEnabled) {
            setAlarm(alarmModel.nextAlarmDate)
        } else {
            cancelAlarm()
        }
    }

    private fun setAlarm(alarmDateTime: DateTime) {
        supportAlarmManager?.setAlarm(alarmDateTime, ALARM_REQUEST_CODE)
    }

    private fun cancelAlarm() {
        supportAlarmManager?.cancelAlarm(ALARM_REQUEST_CODE)
    }

    companion object {
        /**
         * Both setAlarm and cancelAlarm use this one request code, so scheduling replaces the
         * previous alarm and cancelling removes it.
         */
        private const val ALARM_REQUEST_CODE = 672364
    }
}
