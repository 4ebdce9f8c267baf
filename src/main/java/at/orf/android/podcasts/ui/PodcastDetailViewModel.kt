/*
 * Loads a podcast's detail for the feed URL set through refreshPodcasts, and marks which episode
 * is playing or paused. The flag methods change the episodes of the current podcastDetail value in
 * place and set no new value, so they do nothing before data has loaded and observers are not
 * notified.
 */
package at.orf.android.podcasts.ui

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap
import at.orf.android.podcasts.models.Episode
import at.orf.android.podcasts.repository.PodcastRepository

class PodcastDetailViewModel(private val podcastRepository: PodcastRepository) : ViewModel() {

    private val feedUrl = MutableLiveData<String>()

    val podcastDetail =
        feedUrl.switchMap { feedUrl -> podcastRepository.getPodcastDetail(feedUrl) }

    fun refreshPodcasts(xmlFeedUrl: String) {
        feedUrl.value = xmlFeedUrl
    }

    fun setPlayingEpisode(title: String?) {
        podcastDetail.value?.data?.episodes?.forEach { episode ->
            episode.isPlaying = episode.title == title
        }
    }

    fun toggleEpisodePause(paused: Boolean) {
        podcastDetail.value?.data?.episodes?.forEach { episode ->
            if (episode.isPlaying) {
                episode.isPaused = paused
            }
        }
    }

    fun setCurrentEpisode(isPlaying: Boolean, isPodcastMode: Boolean) {
        podcastDetail.value?.data?.episodes?.forEach { episode ->
            if (episode.title == podcastRepository.currentEpisode.value?.title) {
                episode.isPlaying = true
                // For example, playing while not in podcast mode gives isPaused true.
                episode.isPaused = !(isPlaying && isPodcastMode)
            }
        }
    }

    /**
     * Returns the saved position to resume the current episode, or stores a new episode and
     * returns 0 to start it.
     */
    fun checkAndSetCurrentEpisode(episode: Episode): Long {
        return if (episode.title == podcastRepository.currentEpisode.value?.title) {
            podcastRepository.currentEpisode.value?.currentPosition ?: 0
        } else {
            podcastRepository.setCurrentEpisode(episode)
            0
        }
    }
}
