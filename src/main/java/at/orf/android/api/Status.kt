/*
 * States a Resource can report while data is loading.
 */
package at.orf.android.api

enum class Status {
        LOADING,
        SUCCESS,
        ERROR;
}
