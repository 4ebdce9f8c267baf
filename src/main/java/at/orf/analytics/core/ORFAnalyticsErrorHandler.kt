/*
 * A one-method error callback; logErrors builds one that logs each error at error level through
 * the given logger.
 */
package at.orf.analytics.core

fun interface ORFAnalyticsErrorHandler {
    fun onError(throwable: Throwable)

    companion object {
        fun logErrors(logger: ORFAnalyticsLogger) = ORFAnalyticsErrorHandler { e ->
            logger.e("Error occurred.", e)
        }
    }
}
