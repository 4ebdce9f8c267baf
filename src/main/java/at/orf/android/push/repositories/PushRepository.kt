/*
 * Wraps a PushApi client for one push application, turning device-token registration and topic
 * calls into suspend functions or LiveData streams. registerToken stores the server's token
 * identifier in TokenIdentifierRepository, and every other call reads that identifier back to
 * address the device. Each LiveData method emits a loading state, then a success or error state.
 */
package at.orf.android.push.repositories

import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import at.orf.android.api.PushApi
import at.orf.android.api.Resource
import at.orf.android.push.models.PushMessage
import at.orf.android.push.models.PushSubscribeNetworkState
import at.orf.android.push.models.PushTopic
import timber.log.Timber

class PushRepository(private val pushApplicationName: String, private val pushApi: PushApi, private val tokenIdentifierRepository: TokenIdentifierRepository) {

    suspend fun registerToken(token: String) {
        val tokenResponse = pushApi.registerToken(applicationName = pushApplicationName, token = token)
        // Non-2xx responses are only logged, and the stored token identifier is left unchanged.
        if(tokenResponse.isSuccessful) {
            // A successful response with a null body or null identifier also saves nothing.
            tokenResponse.body()?.tokenIdentifier?.let {
                tokenIdentifierRepository.saveTokenIdentifier(it)
                Timber.d("Token Identifier: $it")
            }
        } else {
            Timber.d("Token Identifier failed, because not 2xx response code")
        }
    }

    // update Token
    suspend fun updateToken(token: String) {
        // Unlike the LiveData methods, this call catches nothing, so its failures propagate to the
        // caller.
        return pushApi.updateToken(tokenIdentifier = tokenIdentifierRepository.getTokenIdentifier(), token = token)
    }

    // Get Topics
    fun getTopics(): LiveData<Resource<List<PushTopic>>> = liveData {
        try {
            emit(Resource.loading())
            // Any exception from this call, such as a network failure, is caught below and emitted
            // as an error Resource rather than thrown to the observer.
            val result = pushApi.getTopics(applicationName = pushApplicationName, tokenIdentifier = tokenIdentifierRepository.getTokenIdentifier())
            emit(Resource.success(result))
        } catch (throwable: Exception) {
            emit(Resource.error(throwable))
        }
    }

    // Get last Pushnews
    fun getLastPushMessages(): LiveData<Resource<List<PushMessage>>> = liveData {
        try {
            emit(Resource.loading())
            val result = pushApi.getLastPushMessages(tokenIdentifier = tokenIdentifierRepository.getTokenIdentifier())
            emit(Resource.success(result))
        } catch (throwable: Exception) {
            emit(Resource.error(throwable))
        }
    }

    // Subscribe Topic
    fun subscribeTopic(topicId: String): LiveData<PushSubscribeNetworkState<String>> = liveData {
        try {
            // The topicId travels with every state so an observer handling several topics can tell
            // which topic a loading, success or error value belongs to.
            emit(PushSubscribeNetworkState.loading<String>(topicId))
            pushApi.subscribeTopic(tokenIdentifier = tokenIdentifierRepository.getTokenIdentifier(), topicId = topicId)
            emit(PushSubscribeNetworkState.success<String>(topicId))
        } catch (throwable: Exception) {
            emit(PushSubscribeNetworkState.error(topicId, throwable))
        }
    }

    // Unsubscribe Topic
    fun unsubscribeTopic(topicId: String): LiveData<PushSubscribeNetworkState<String>> = liveData {
        try {
            emit(PushSubscribeNetworkState.loading<String>(topicId))
            // This mirrors subscribeTopic: the API result is ignored, so success means only that
            // no exception was thrown.
            pushApi.unsubscribeTopic(tokenIdentifier = tokenIdentifierRepository.getTokenIdentifier(), topicId = topicId)
            emit(PushSubscribeNetworkState.success<String>(topicId))
        } catch (throwable: Exception) {
            emit(PushSubscribeNetworkState.error(topicId, throwable))
        }
    }
}
