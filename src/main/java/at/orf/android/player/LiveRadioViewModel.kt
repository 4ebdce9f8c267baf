/*
 * Supplies live radio info as LiveData. refreshTrigger starts with a null value, so switchMap
 * calls getLiveRadioInfo once an observer is active. Any later value on refreshTrigger would swap
 * in a fresh repository source.
 */
package at.orf.android.player

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap
import at.orf.android.api.Resource
import at.orf.android.models.LiveRadioInfo
import at.orf.android.player.repository.LiveRadioRepository

class LiveRadioViewModel(
    private val liveRadioRepository: LiveRadioRepository
) : ViewModel() {

    private val refreshTrigger = MutableLiveData<Unit?>()
        .apply { value = null }

    val liveRadioInfo: LiveData<Resource<LiveRadioInfo>> = refreshTrigger.switchMap {
        liveRadioRepository.getLiveRadioInfo()
    }
}
