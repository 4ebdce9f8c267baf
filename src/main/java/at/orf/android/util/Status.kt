/*
 * The three phases of a request, as used by NetworkState.
 */
package at.orf.android.util

enum class Status {
    RUNNING,
    SUCCESS,
    FAILED
}
