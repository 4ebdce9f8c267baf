package at.orf.analytics.core

/**
 * Exception which is thrown by any ORF Analytics Plugin in case of an error that should be handled in the damn app.
 */
class ORFAnalyticsException(message: String, cause: Throwable? = null) : Exception(message, cause)
