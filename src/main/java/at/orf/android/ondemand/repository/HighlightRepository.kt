/*
 * Fetches featured highlights as LiveData, emitting loading first and then either the list
 * unchanged or the caught exception.
 */
package at.orf.android.ondemand.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import at.orf.android.api.RadioApi
import at.orf.android.api.Resource
import at.orf.android.ondemand.models.Highlight

class HighlightRepository(private val radioApi: RadioApi) {

    /**
     * Each call builds a separate LiveData, whose block runs once an observer becomes active.
     */
    fun getHighlights(): LiveData<Resource<List<Highlight>>> = liveData {
        try {
            emit(Resource.loading())
            val highlights = radioApi.getFeatured()
            emit(Resource.success(highlights))
        } catch (e: Exception) {
            emit(Resource.error(e))
        }
    }
}
