/*
 * Holds the alarm setting: a time, an on/off flag and seven day slots with indexes 0 to 6.
 * nextAlarmDate derives the next ring time from the hour and minute of alarmTime alone. A one-off
 * alarm is placed today or tomorrow. A repeating alarm uses the week-order helpers.
 */
package at.orf.android.alarm.models

import org.joda.time.DateTime

class AlarmModel(
    var alarmTime: DateTime = DateTime.now().withTime(9, 0, 0, 0),
    var isEnabled: Boolean = false,
    val repeatingDays: MutableList<AlarmDayModel> = mutableListOf(
        AlarmDayModel(0, false),
        AlarmDayModel(1, false),
        AlarmDayModel(2, false),
        AlarmDayModel(3, false),
        AlarmDayModel(4, false),
        AlarmDayModel(5, false),
        AlarmDayModel(6, false)
    )
) {
    /**
     * True as soon as at least one day slot is enabled.
     */
    val isRepeating: Boolean get() {
        return repeatingDays.any { it.enabled }
    }

    val nextAlarmDate: DateTime get() {
        return when {
            // A one-off alarm whose hour and minute have already passed today moves to tomorrow;
            // otherwise it rings today, whatever day it was stored on.
            isRepeating.not() -> {
                if (getTodayAlarmDate().isBeforeNow) {
                    getTomorrowAlarmDate()
                } else {
                    getTodayAlarmDate()
                }
            }
            // If the first enabled day from today onward is still ahead, it is used; otherwise the
            // search restarts from tomorrow.
            getNextAlarmOfWeekDate().isAfterNow -> getNextAlarmOfWeekDate()
            else -> getAfterNextAlarmOfWeekDate()
        }
    }

    private fun getTodayAlarmDate(): DateTime {
        return DateTime.now().withTime(alarmTime.hourOfDay, alarmTime.minuteOfHour, 0, 0)
    }

    private fun getTomorrowAlarmDate(): DateTime {
        return DateTime.now().plusDays(1).withTime(alarmTime.hourOfDay, alarmTime.minuteOfHour, 0, 0)
    }

    private fun getNextAlarmOfWeekDate(): DateTime {
        // The sort is stable and puts days from today onward first, so the index equals the number
        // of days ahead. For example, on Wednesday (2) the order is 2,3,4,5,6,0,1, so Monday gets
        // index 5.
        repeatingDays.sortedByDescending { it.day >= getCurrentDay() }.forEachIndexed { index, alarmDayModel ->
            if (alarmDayModel.enabled) {
                return DateTime.now().plusDays(index).withTime(alarmTime.hourOfDay, alarmTime.minuteOfHour, 0, 0)
            }
        }
        // Falls back to the current moment when no day is enabled.
        return DateTime.now()
    }

    private fun getAfterNextAlarmOfWeekDate(): DateTime {
        // The strict comparison moves today to the end, and index+1 gives the days ahead. For
        // example, on Wednesday the order is 3,4,5,6,0,1,2, so Wednesday itself lands 7 days
        // later.
        repeatingDays.sortedByDescending { it.day > getCurrentDay() }.forEachIndexed { index, alarmDayModel ->
            if (alarmDayModel.enabled) {
                return DateTime.now().plusDays(index+1).withTime(alarmTime.hourOfDay, alarmTime.minuteOfHour, 0, 0)
            }
        }
        return DateTime.now()
    }

    // Day index starting with 0 for Monday
    private fun getCurrentDay(): Int {
        return DateTime.now().dayOfWeek().get() - 1
    }
}
