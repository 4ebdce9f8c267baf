/*
 * Holds the sleep timer end time, enabled flag and chosen option. The class is parcelable, and
 * SleepTimerRepository stores it as JSON.
 */
package at.orf.android.sleeptimer

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import org.joda.time.DateTime

@Parcelize
class SleepTimerModel(var sleepTimerTime : DateTime = DateTime.now().withTime(0, 15, 0, 0),
                      var isEnabled: Boolean = false,
                      var selectedOption: Int = 0) : Parcelable
