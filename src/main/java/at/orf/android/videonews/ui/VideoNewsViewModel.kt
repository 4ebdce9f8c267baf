/*
 * Turns area requests into video news results. Each new value on the refresh trigger starts a new
 * repository load, and switchMap exposes only the latest load's LiveData.
 */
package at.orf.android.videonews.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap
import at.orf.android.api.Resource
import at.orf.android.videonews.models.VideoNews
import at.orf.android.videonews.repository.VideoNewsRepository

class VideoNewsViewModel(
        private val videoNewsRepository: VideoNewsRepository
) : ViewModel() {

    /**
     * Starting with a value of null means videoNews loads once, with a null area, as soon as it is
     * observed.
     */
    val videoNewsRefreshTrigger = MutableLiveData<String?>().apply {
        value = null
    }

    val videoNews: LiveData<Resource<List<VideoNews>>> =
            videoNewsRefreshTrigger.switchMap {
                videoNewsRepository.getVideoNews(it)
            }

    fun refreshVideoNews(area: String?) {
        // postValue can be called from any thread and sets the value later on the main thread.
        videoNewsRefreshTrigger.postValue(area)
    }
}
