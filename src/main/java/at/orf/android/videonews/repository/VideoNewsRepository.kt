/*
 * Wraps the RabApi video news call in a LiveData that reports loading first, then either the
 * result or the caught error.
 */
package at.orf.android.videonews.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import at.orf.android.api.RabApi
import at.orf.android.api.Resource
import at.orf.android.videonews.models.VideoNews

class VideoNewsRepository(
    private val rabApi: RabApi
) {

    fun getVideoNews(area: String?): LiveData<Resource<List<VideoNews>>> = liveData {
        try {
            emit(Resource.loading())
            // If the API call throws, the success value is never emitted and an error Resource
            // follows the loading one.
            emit(Resource.success(rabApi.getVideoNews(area)))
        } catch (exception: Exception) {
            emit(Resource.error(exception))
        }
    }
}
