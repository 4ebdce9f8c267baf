/*
 * Passes sleep timer actions straight to SleepTimerRepository and exposes its setting LiveData
 * unchanged, so every repository save reaches observers of this view model.
 */
package at.orf.android.sleeptimer

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

class SleepTimerViewModel(private val sleepTimerRepository: SleepTimerRepository) : ViewModel() {
    val setting: LiveData<SleepTimerModel> = sleepTimerRepository.setting

    fun enableSleepTimer(enabled: Boolean) {
        sleepTimerRepository.enableSleepTimer(enabled)
    }

    fun selectedOption(option: Int){
        sleepTimerRepository.selectedOption(option)
    }

    fun setNewSleepTime(){
        sleepTimerRepository.setNewSleepTime()
    }
}
