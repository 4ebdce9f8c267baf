package at.orf.android.studio

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap
import at.orf.android.api.Resource
import at.orf.android.ondemand.model.Broadcast
import retrofit2.Response

/**
 * ViewModel for the studio. Exposes the live broadcasts from the repository as LiveData and
 * provides a method to refresh them.
 */
class StudioViewModel(private val studioRepository: StudioRepository) : ViewModel() {
    // Each new value (even null) triggers a fresh load through the switchMap below.
    private val studioRefreshTrigger: MutableLiveData<Unit?> = MutableLiveData<Unit?>().apply { value = null }

    /**
     * switchMap drops the previous load's LiveData when the trigger fires, so only the newest
     * request's results reach observers.
     */
    val liveBroadcasts: LiveData<Resource<Response<List<Broadcast>?>>> =
        studioRefreshTrigger.switchMap {
            studioRepository.getLive()
        }

    /**
     * postValue lets this be called from any thread; the new load starts once the main thread
     * applies the value.
     */
    fun refreshStudioLive() {
        studioRefreshTrigger.postValue(null)
    }
}
