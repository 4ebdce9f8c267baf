/*
 * Holds the on-demand screen state as LiveData: highlights and broadcast days from two
 * repositories, the selected day, and that day's broadcasts. Each refresh sets its trigger again,
 * and switchMap answers every set by calling the repository. The selected day decides the mode:
 * null means highlight mode. setPlayingBroadcast records the playing broadcast by changing flags
 * on the loaded day data.
 */
package at.orf.android.ondemand.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import at.orf.android.api.Resource
import at.orf.android.ondemand.model.Broadcast
import at.orf.android.ondemand.models.Highlight
import at.orf.android.ondemand.repository.BroadcastRepository
import at.orf.android.ondemand.repository.HighlightRepository
import at.orf.android.sevendays.models.BroadcastDay

class OnDemandViewModel(
    private val broadcastRepository: BroadcastRepository,
    private val highlightRepository: HighlightRepository
) : ViewModel() {

    /**
     * The initial set makes switchMap call the repository once an observer attaches; every later
     * set to null triggers it again, because each setValue is dispatched.
     */
    private val highlightRefreshTrigger: MutableLiveData<Unit> = MutableLiveData<Unit>().also { it.value = null }
    val highlight: LiveData<Resource<List<Highlight>>> = highlightRefreshTrigger.switchMap { highlightRepository.getHighlights() }

    private val broadcastDaysRefreshTrigger: MutableLiveData<Unit> = MutableLiveData<Unit>().also { it.value = null }
    val broadcastDays: LiveData<Resource<List<BroadcastDay>>> = broadcastDaysRefreshTrigger.switchMap { broadcastRepository.getBroadcasts() }

    /**
     * Null means no day is chosen, which isModeHighlight reads as highlight mode.
     */
    val selectedBroadcastDay = MutableLiveData<BroadcastDay>().also { it.value = null }

    val broadcasts: LiveData<List<Broadcast>> = selectedBroadcastDay.map {
        // A null day, or a day without broadcasts, becomes an empty list.
        it?.broadcasts ?: emptyList()
    }

    fun refreshHighlight() {
        highlightRefreshTrigger.value = null
    }

    fun refreshBroadcastDays() {
        broadcastDaysRefreshTrigger.value = null
    }

    fun selectBroadcastDay(broadcastDay: BroadcastDay?) {
        selectedBroadcastDay.value = broadcastDay
    }

    val isModeHighlight: Boolean
        get() = selectedBroadcastDay.value == null

    fun setPlayingBroadcast(broadcastId: Int?, reset: Boolean) {
        // Does nothing until the day list has loaded with data.
        broadcastDays.value?.data?.let { broadcastDays ->
            for (broadcastDay in broadcastDays) {
                broadcastDay.broadcasts?.let { broadcasts ->
                    for (broadcast in broadcasts) {
                        // With id 5 and reset false, broadcast 5 becomes selected and every other
                        // broadcast in every day is cleared; with reset true or a null id, all are
                        // cleared.
                        if (broadcastId != null && broadcast.id == broadcastId) {
                            broadcast.selected = !reset
                        } else {
                            broadcast.selected = false
                        }
                    }
                }
            }
        }
    }
}
