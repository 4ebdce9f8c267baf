/*
 * Fetches live broadcasts from the radio API as a LiveData that emits loading first, then the raw
 * response or the caught exception.
 */
package at.orf.android.studio

import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import at.orf.android.api.RadioApi
import at.orf.android.api.Resource
import at.orf.android.ondemand.model.Broadcast
import retrofit2.Response

class StudioRepository(private val radioApi: RadioApi) {

    fun getLive(): LiveData<Resource<Response<List<Broadcast>?>>> {
        return liveData {
            try {
                emit(Resource.loading())
                val response = radioApi.getLive()
                // HTTP error statuses still arrive here as success, since only thrown exceptions
                // reach the catch.
                emit(Resource.success(response))
            } catch (e: Exception) {
                emit(Resource.error(e))
            }
        }
    }
}
