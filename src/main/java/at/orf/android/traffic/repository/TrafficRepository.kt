/*
 * Wraps one traffic API request in LiveData: it emits a loading state, then the item list as
 * success or the caught exception as error.
 */
package at.orf.android.traffic.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import at.orf.android.api.RabApi
import at.orf.android.api.Resource
import at.orf.android.traffic.models.TrafficItem

class TrafficRepository(private val rabApi: RabApi) {
    fun getTrafficItems(): LiveData<Resource<List<TrafficItem>>> = liveData {
        try {
            emit(Resource.loading())
            val trafficInfo = rabApi.getTrafficInfo()
            emit(Resource.success(trafficInfo.trafficItems))
        } catch (e: Exception) {
            // Any exception, including a failed network call, becomes an error value.
            emit(Resource.error(e))
        }
    }
}
