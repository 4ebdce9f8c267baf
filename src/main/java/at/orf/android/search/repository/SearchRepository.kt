/*
 * Wraps the radio API search call in a LiveData stream that reports loading, then either the
 * response or the caught exception.
 */
package at.orf.android.search.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import at.orf.android.api.RadioApi
import at.orf.android.api.Resource
import at.orf.android.search.models.SearchResponse

class SearchRepository(private val radioApi: RadioApi) {

    /**
     * Each call returns a new LiveData whose block runs once it gains an active observer.
     */
    fun search(query: String): LiveData<Resource<SearchResponse>> =
            liveData {
                try {
                    emit(Resource.loading())
                    emit(Resource.success(radioApi.getSearch(query)))
                } catch (exception: Exception) {
                    emit(Resource.error(exception))
                }
            }
}
