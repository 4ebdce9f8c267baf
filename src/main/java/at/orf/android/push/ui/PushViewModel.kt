/*
 * Exposes the push topic list as LiveData that is fetched again from the repository whenever
 * refreshTrigger emits. Subscribe and unsubscribe are passed straight to the repository, and each
 * call returns its own LiveData.
 */
package at.orf.android.push.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap
import at.orf.android.api.Resource
import at.orf.android.push.models.PushSubscribeNetworkState
import at.orf.android.push.models.PushTopic
import at.orf.android.push.repositories.PushRepository

class PushViewModel(private val pushRepository: PushRepository) : ViewModel() {

    /**
     * Seeded with a value so switchMap runs the first load as soon as topics gets an observer.
     * refresh sets the same null again, which still counts as a new emission.
     */
    private val refreshTrigger = MutableLiveData<Unit>().apply { value = null }
    /**
     * On each trigger switchMap drops the previous repository LiveData, so only the latest load
     * reaches observers.
     */
    val topics: LiveData<Resource<List<PushTopic>>> = refreshTrigger.switchMap { pushRepository.getTopics() }

    fun subscribeTopic(topicId: String): LiveData<PushSubscribeNetworkState<String>> {
        return pushRepository.subscribeTopic(topicId)
    }

    fun unsubscribeTopic(topicId: String): LiveData<PushSubscribeNetworkState<String>> {
        return pushRepository.unsubscribeTopic(topicId)
    }

    fun refresh() {
        refreshTrigger.value = null
    }
}
