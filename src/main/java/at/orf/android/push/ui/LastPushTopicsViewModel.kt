/*
 * Exposes the push-message list as LiveData that loads again from the repository each time the
 * trigger is set. The trigger is set once at construction and again on every refresh() call.
 */
package at.orf.android.push.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap

import at.orf.android.api.Resource
import at.orf.android.push.models.PushMessage
import at.orf.android.push.repositories.PushRepository

class LastPushTopicsViewModel(private val pushRepository: PushRepository) : ViewModel() {
    private val refreshTrigger = MutableLiveData<Unit>()

    init {
        refreshTrigger.value = null
    }

    /**
     * switchMap drops the previous repository LiveData and observes a new one for each trigger
     * emission, so results from an older load stop reaching observers.
     */
    val getLastPushMessages: LiveData<Resource<List<PushMessage>>> = refreshTrigger.switchMap {
        pushRepository.getLastPushMessages()
    }

    fun refresh() {
        refreshTrigger.value = null
    }
}
