/*
 * Keeps the alarm setting as JSON in SharedPreferences and mirrors it into a LiveData. Each setter
 * reloads the stored model, changes one field, commits it, and then posts that same model to
 * observers. The init block posts the stored or default model once.
 */
package at.orf.android.alarm.repository

import android.content.SharedPreferences

import androidx.lifecycle.MutableLiveData

import at.orf.android.alarm.models.AlarmModel

import com.google.gson.Gson

import org.joda.time.DateTime

class AlarmSettingsRepository(
    val gson: Gson,
    val sharedPreferences: SharedPreferences
) {

    val setting: MutableLiveData<AlarmModel> = MutableLiveData()

    init {
        setting.postValue(getSettingModel())
    }

    fun getSettingModel(): AlarmModel {
        // If Gson yields null, a fresh default AlarmModel is used instead.
        return gson.fromJson(sharedPreferences.getString(ALARM_SETTINGS_STORE, ""), AlarmModel::class.java)
            ?: AlarmModel()
    }

    fun enableAlarm(enabled: Boolean) {
        val settingModel = getSettingModel()
        settingModel.isEnabled = enabled
        saveSettings(settingModel)
    }

    fun setAlarmTime(hourOfDay: Int, minute: Int) {
        val settingModel = getSettingModel()
        // Today's date is stored along with the time, but AlarmModel reads only the hour and
        // minute.
        val time = DateTime.now().withTime(hourOfDay, minute, 0, 0)
        settingModel.alarmTime = time
        saveSettings(settingModel)
    }

    fun setRepeatingDay(dayNumber: Int, isDaySelected: Boolean) {
        val settingModel = getSettingModel()
        // dayNumber must be in 0..6, or the list access throws IndexOutOfBoundsException.
        settingModel.repeatingDays[dayNumber].enabled = isDaySelected
        saveSettings(settingModel)
    }

    private fun saveSettings(alarmModel: AlarmModel) {
        // commit writes synchronously before the value is posted. postValue hands the value to
        // observers on the main thread later.
        sharedPreferences.edit().putString(ALARM_SETTINGS_STORE, gson.toJson(alarmModel)).commit()
        setting.postValue(alarmModel)
    }

    companion object {
        private const val ALARM_SETTINGS_STORE = "ALARM_SETTINGS_STORE"
    }
}
