/*
 * Exposes traffic items that reload on demand: each value set on refreshTrigger makes switchMap
 * start a new repository request and stop following the previous one.
 */
package at.orf.android.traffic.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap
import at.orf.android.api.Resource
import at.orf.android.traffic.models.TrafficItem
import at.orf.android.traffic.repository.TrafficRepository

class TrafficViewModel(private val trafficRepository: TrafficRepository) : ViewModel() {
    /**
     * The initial value makes the first load start as soon as trafficItems gets an observer.
     */
    private val refreshTrigger = MutableLiveData<Unit>().apply { value = null }
    val trafficItems: LiveData<Resource<List<TrafficItem>>> = refreshTrigger.switchMap { trafficRepository.getTrafficItems() }

    fun refresh() {
        refreshTrigger.value = null
    }
}
