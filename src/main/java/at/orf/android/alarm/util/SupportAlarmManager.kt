/*
 * Schedules and cancels exact wake-up broadcasts to AlarmReceiver. It keeps one PendingIntent for
 * the alarm and one for the sleep timer, and each carries its type code as an extra.
 */
package at.orf.android.alarm.util

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import org.joda.time.DateTime

class SupportAlarmManager (val context: Context?) {
        private var alarmManager: AlarmManager? = context?.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        private val alarmIntent: PendingIntent = Intent(context, AlarmReceiver::class.java).let { intent ->
                intent.putExtra("ALARM_MANAGER_TYPE", 672364)
                // Request codes 0 and 1 keep the two PendingIntents distinct, since differing
                // extras alone do not; FLAG_IMMUTABLE stops the extra from being changed.
                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        }

        private val sleepTimerIntent: PendingIntent = Intent(context, AlarmReceiver::class.java).let { intent ->
                intent.putExtra("ALARM_MANAGER_TYPE", 672365)
                PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_IMMUTABLE)
        }

        fun setAlarm(dateTime: DateTime, type: Int) {
                // RTC_WAKEUP with the DateTime's epoch millis fires at that wall-clock time and
                // wakes the device, even while it is idle.
                alarmManager?.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, dateTime.millis, getIntentByType(type))
        }

        fun cancelAlarm(type: Int) {
                alarmManager?.cancel(getIntentByType(type))
        }

        // 672364 = alarm, anything else = sleep timer
        private fun getIntentByType(type: Int): PendingIntent {
                return if (type == 672364) alarmIntent else sleepTimerIntent
        }
}
