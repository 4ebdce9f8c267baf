/*
 * Generic holder that pairs a Status with optional data or an exception. The factories keep the
 * combinations consistent: success carries data only, error carries the exception only, and
 * loading carries neither.
 */
package at.orf.android.api

class Resource<T>(
        val status: Status,
        val data: T?,
        val e: Exception?) {
    companion object {
        fun <T> success(data: T?): Resource<T> {
            return Resource(Status.SUCCESS, data, null)
        }

        fun <T> error(e: Exception): Resource<T> {
            return Resource(Status.ERROR, null, e)
        }

        fun <T> loading(): Resource<T> {
            return Resource(Status.LOADING, null, null)
        }
    }

}
