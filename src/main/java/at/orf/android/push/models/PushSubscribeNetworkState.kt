/*
 * Pairs a push subscription's data with its status, and the three factories build the states so
 * that only the error state carries an exception.
 */
package at.orf.android.push.models

import at.orf.android.api.Status

/**
 * data is required in every state, including loading and error.
 */
class PushSubscribeNetworkState<T>(val status: Status, val data: T, val e: Exception?) {
    companion object {
        fun <T> success(data: T): PushSubscribeNetworkState<T> {
            return PushSubscribeNetworkState(Status.SUCCESS, data,null)
        }

        fun <T> error(data: T, e: Exception): PushSubscribeNetworkState<T> {
            return PushSubscribeNetworkState(Status.ERROR, data, e)
        }

        fun <T> loading(data: T): PushSubscribeNetworkState<T> {
            return PushSubscribeNetworkState(Status.LOADING, data,null)
        }
    }
}
