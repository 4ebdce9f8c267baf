/*
 * Fetches podcast lists and feed details from RabApi as LiveData resources, and keeps the selected
 * episode both in SharedPreferences as Gson JSON and in an observable LiveData. Each network call
 * returns a fresh LiveData that emits loading, then success or error. Writes to the current
 * episode go to preferences first and are then posted, so the stored copy and currentEpisode stay
 * in step.
 */
package at.orf.android.podcasts.repository

import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.liveData
import at.orf.android.api.RabApi
import at.orf.android.api.Resource
import at.orf.android.podcasts.models.Episode
import at.orf.android.podcasts.models.Podcast
import at.orf.android.podcasts.models.PodcastDetail
import com.google.gson.Gson

class PodcastRepository(
    private val rabApi: RabApi,
    val gson: Gson,
    val sharedPreferences: SharedPreferences
) {

    companion object {
        private const val PODCAST_EPISODE_STORE = "PODCAST_EPISODE_STORE"
    }

    /**
     * Seeded from preferences at construction; postValue delivers the value on the main thread
     * later, so observers get the stored episode shortly after the repository is built.
     */
    val currentEpisode = MutableLiveData<Episode>().apply {
        postValue(getCurrentEpisode())
    }

    /**
     * An exception from the API call becomes an error resource after loading was already emitted.
     */
    fun getPodcasts(): LiveData<Resource<List<Podcast>>> = liveData {
        try {
            emit(Resource.loading())
            emit(Resource.success(rabApi.getPodcasts()))
        } catch (e: Exception) {
            emit(Resource.error(e))
        }
    }

    fun getPodcastDetail(feedUrl: String): LiveData<Resource<PodcastDetail>> = liveData {
        try {
            emit(Resource.loading())
            emit(Resource.success(rabApi.getPodcastDetail(feedUrl)))
        } catch (e: Exception) {
            emit(Resource.error(e))
        }
    }

    fun setCurrentEpisode(episode: Episode) {
        sharedPreferences.edit()
            .putString(PODCAST_EPISODE_STORE, gson.toJson(episode))
            .apply()
        currentEpisode.postValue(episode)
    }

    fun setCurrentEpisodePosition(position: Long) {
        // Reads the stored copy, not currentEpisode, and does nothing when no episode is stored.
        getCurrentEpisode()?.let { podcastEpisode ->
            podcastEpisode.currentPosition = position
            setCurrentEpisode(podcastEpisode)
        }
    }

    private fun getCurrentEpisode(): Episode? {
        return sharedPreferences.getString(PODCAST_EPISODE_STORE, "")
            .let {
                gson.fromJson(it, Episode::class.java)
            }
    }

}
