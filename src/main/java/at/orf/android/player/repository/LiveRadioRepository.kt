/*
 * Wraps the live radio info call in LiveData that emits loading, then either success or an error
 * holding any thrown exception.
 */
package at.orf.android.player.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData

import at.orf.android.api.RabApi
import at.orf.android.api.Resource
import at.orf.android.models.LiveRadioInfo

class LiveRadioRepository(
    private val rabApi: RabApi
) {

    /**
     * The liveData block runs when the LiveData gets an active observer.
     */
    fun getLiveRadioInfo(): LiveData<Resource<LiveRadioInfo>> = liveData {
        try {
            emit(Resource.loading())
            emit(Resource.success(rabApi.getLiveRadioInfo()))
        } catch (e: Exception) {
            emit(Resource.error(e))
        }
    }
}
