/*
 * Stores SleepTimerModel as a JSON string in SharedPreferences and mirrors every save into the
 * setting LiveData. Each change method reads the stored model fresh, changes one field, commits,
 * then posts. Calls made in sequence therefore each build on the previous commit.
 */
package at.orf.android.sleeptimer

import android.content.SharedPreferences
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import org.joda.time.DateTime

private const val SLEEP_TIMER_STORE = "SLEEP_TIMER_STORE"

/**
 * These option codes are shared with the fragment and mapped to minutes by getNewSleepTimerTime.
 */
internal const val ALARM_OPTION_15 = 0
internal const val ALARM_OPTION_30 = 1
internal const val ALARM_OPTION_45 = 2
internal const val ALARM_OPTION_60 = 3

class SleepTimerRepository(val gson : Gson,
                           val sharedPreferences: SharedPreferences) {

    val setting: MutableLiveData<SleepTimerModel> =
        MutableLiveData<SleepTimerModel>().also {
            // Seeds observers with the stored or default model; postValue delivers it later on the
            // main thread.
            it.postValue(getSettingModel())
        }

    fun getSettingModel(): SleepTimerModel {
        // A missing key yields "", for which Gson returns null, so the default model is used.
        return gson.fromJson(sharedPreferences.getString(SLEEP_TIMER_STORE, ""), SleepTimerModel::class.java)
            ?: SleepTimerModel()
    }

    fun enableSleepTimer(enabled: Boolean) {
        getSettingModel().let { sleepTimerModel ->
            sleepTimerModel.isEnabled = enabled
            saveSettings(sleepTimerModel)
        }
    }

    fun selectedOption(option: Int) {
        getSettingModel().let { sleepTimerModel ->
            sleepTimerModel.selectedOption = option
            saveSettings(sleepTimerModel)
        }
    }

    fun setNewSleepTime() {
        getSettingModel().let { sleepTimerModel ->
            sleepTimerModel.sleepTimerTime = getNewSleepTimerTime(getSettingModel().selectedOption)
            saveSettings(sleepTimerModel)
        }
    }

    private fun getNewSleepTimerTime(selectedOption: Int): DateTime {
        // For example, option 2 at 10:00 gives 10:45. Any value other than 1, 2 or 3 falls back to
        // 15 minutes.
        return when(selectedOption) {

            ALARM_OPTION_30 -> {
                DateTime.now().plusMinutes(30)
            }
            ALARM_OPTION_45 -> {
                DateTime.now().plusMinutes(45)
            }
            ALARM_OPTION_60 -> {
                DateTime.now().plusMinutes(60)
            }
            else -> { // defaulting to first option
                DateTime.now().plusMinutes(15)
            }
        }
    }

    private fun saveSettings(sleepTimerModel: SleepTimerModel) {
        // commit writes synchronously, so the next getSettingModel call already sees this model.
        sharedPreferences.edit().putString(SLEEP_TIMER_STORE, gson.toJson(sleepTimerModel)).commit()
        setting.postValue(sleepTimerModel)
    }

    fun storeHasData() : Boolean {
        // Returns false only while nothing has been saved under the key.
        sharedPreferences.getString(SLEEP_TIMER_STORE, "").let {
            return if (it == "") {
                false
            } else {
                true
            }
        }
    }
}
