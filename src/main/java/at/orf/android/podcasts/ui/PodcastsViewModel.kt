/*
 * Exposes the repository's podcasts as LiveData that reloads on demand: each write to the trigger
 * makes switchMap call getPodcasts again and switch to the new source.
 */
package at.orf.android.podcasts.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap

import at.orf.android.api.Resource
import at.orf.android.podcasts.models.Podcast
import at.orf.android.podcasts.repository.PodcastRepository

class PodcastsViewModel(podcastRepository: PodcastRepository): ViewModel() {
    /**
     * Setting a value here makes the first load run once podcasts is observed.
     */
    private val podcastRefreshTrigger = MutableLiveData<Unit>().apply { value = null }
    val podcasts: LiveData<Resource<List<Podcast>>> = podcastRefreshTrigger.switchMap {
        podcastRepository.getPodcasts()
    }

    fun refreshPodcasts() {
        podcastRefreshTrigger.value = null
    }
}
