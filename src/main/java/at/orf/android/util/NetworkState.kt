/*
 * Request state with an optional error message; the private constructor leaves LOADED, LOADING and
 * error() as the only ways to create one.
 */
package at.orf.android.util

data class NetworkState private constructor(val status: Status, val msg: String? = null) {
    companion object {
        val LOADED = NetworkState(Status.SUCCESS)
        val LOADING = NetworkState(Status.RUNNING)
        fun error(msg: String?) = NetworkState(Status.FAILED, msg)
    }
}
