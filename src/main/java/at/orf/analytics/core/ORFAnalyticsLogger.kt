package at.orf.analytics.core

import android.util.Log

/**
 * Functional interface for logging events of the analytics library.
 *
 * Implementations of this interface handle dispatching log messages to an underlying logging target (e.g. Android logcat,
 * file, analytics/Firebase Crashlytics, or a dummy no-op during tests).
 *
 * @see ORFAnalyticsLogger.NoOp
 * @see ORFAnalyticsLogger.logcat
 */
fun interface ORFAnalyticsLogger {

    /**
     * Logs a message with a corresponding Android log level.
     * @param priority the [Log] priority to associate with this message
     * @param message the log message text
     * @param throwable an optional [Throwable] to include in the log entry
     */
    fun log(priority: Int, message: String, throwable: Throwable?)

    /**
     * Priorities are the android.util.Log constants, 2 for VERBOSE through 7 for ASSERT; any other
     * value falls back to debug in logcat.
     */
    companion object {

        /**
         * A logger that ignores all log calls.
         */
        val NoOp = ORFAnalyticsLogger { _, _, _ -> }

        /**
         * Creates a Logger which logs all log events via android.util.Log
         *
         * @param tag an optional custom logcat tag
         */
        fun logcat(tag: String = DEFAULT_ANALYTICS_LOGGER_TAG) = ORFAnalyticsLogger { priority, message, throwable ->
            when (priority) {
                // Log.wtf may terminate the process on some system configurations, so assert
                // priority should be reserved for conditions that must never happen.
                Log.ASSERT -> Log.wtf(tag, message, throwable)
                Log.ERROR -> Log.e(tag, message, throwable)
                Log.WARN -> Log.w(tag, message, throwable)
                Log.INFO -> Log.i(tag, message, throwable)
                Log.DEBUG -> Log.d(tag, message, throwable)
                Log.VERBOSE -> Log.v(tag, message, throwable)
                else -> Log.d(tag, message, throwable)
            }
        }
    }
}

/**
 * Logs an exceptional condition that should never occur in production.
 *
 * Maps to Android’s [Log.ASSERT] level.
 *
 * @param message the message describing the severe condition
 * @param throwable an optional [Throwable] to log along with the message
 */
fun ORFAnalyticsLogger.wtf(message: String, throwable: Throwable? = null) {
    log(Log.ASSERT, message, throwable)
}

/**
 * Logs an unexpected error or exception that indicates a failure in normal operation.
 *
 * Maps to Android’s [Log.ERROR] level.
 *
 * @param message the message describing the error
 * @param throwable an optional [Throwable] to log along with the message
 */
fun ORFAnalyticsLogger.e(message: String, throwable: Throwable? = null) {
    log(Log.ERROR, message, throwable)
}

/**
 * Logs a potential issue or warning that does not prevent normal operation.
 *
 * Maps to Android’s [Log.WARN] level.
 *
 * @param message the warning message
 * @param throwable an optional [Throwable] to log along with the message
 */
fun ORFAnalyticsLogger.w(message: String, throwable: Throwable? = null) {
    log(Log.WARN, message, throwable)
}

/**
 * Logs general information about normal operation.
 *
 * Maps to Android’s [Log.INFO] level.
 *
 * @param message the informational message
 * @param throwable an optional [Throwable] to log along with the message
 */
fun ORFAnalyticsLogger.i(message: String, throwable: Throwable? = null) {
    log(Log.INFO, message, throwable)
}

/**
 * Logs detailed diagnostic information for debugging purposes.
 *
 * Maps to Android’s [Log.DEBUG] level.
 *
 * @param message the debug message
 * @param throwable an optional [Throwable] to log along with the message
 */
fun ORFAnalyticsLogger.d(message: String, throwable: Throwable? = null) {
    log(Log.DEBUG, message, throwable)
}

/**
 * Logs verbose, fine-grained tracing information for development and troubleshooting.
 *
 * Maps to Android’s [Log.VERBOSE] level.
 *
 * @param message the verbose trace message
 * @param throwable an optional [Throwable] to log along with the message
 */
fun ORFAnalyticsLogger.v(message: String, throwable: Throwable? = null) {
    log(Log.VERBOSE, message, throwable)
}

/**
 * Kept as a public constant so callers can build a logger with the library's tag or filter logcat
 * by it.
 */
const val DEFAULT_ANALYTICS_LOGGER_TAG = "ORFAnalytics"
