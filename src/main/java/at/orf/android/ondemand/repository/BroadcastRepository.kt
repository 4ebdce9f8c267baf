/*
 * Wraps the API's broadcast-day fetch in LiveData that reports loading first, then success or
 * error.
 */
package at.orf.android.ondemand.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import at.orf.android.api.RadioApi
import at.orf.android.api.Resource
import at.orf.android.sevendays.models.BroadcastDay

class BroadcastRepository(private val radioApi: RadioApi) {

    fun getBroadcasts(): LiveData<Resource<List<BroadcastDay>>> = liveData {
        try {
            emit(Resource.loading())
            val broadcasts = radioApi.getBroadcasts()
            // The list is reversed here, so observers see it in the opposite order to the API's.
            emit(Resource.success(broadcasts.reversed()))
        } catch (e: Exception) {
            // Any exception from the fetch becomes an error resource rather than ending the block
            // unhandled.
            emit(Resource.error(e))
        }
    }
}
