package at.orf.analytics.core

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class BindingInvocationHandler(
    private val analyticsBindings: BindingMap,
    private val coroutineScope: CoroutineScope,
    private val errorHandler: ORFAnalyticsErrorHandler
) : InvocationHandler {

    /**
     * Always returns null at once and does the work in a launched coroutine, so proxied methods
     * should return Unit or a nullable type.
     */
    override fun invoke(proxy: Any, method: Method, args: Array<Any>?): Any? {
        coroutineScope.launch {
            try {
                // Suspends until at least one binding exists for the interface.
                analyticsBindings.awaitBindings(method.declaringClass).forEach {
                    method.invoke(it, *(args ?: emptyArray()))
                }
            } catch (e: Exception) {
                // Cancellation during awaiting or after the scope ends is not reported as an
                // error.
                if (e !is CancellationException && coroutineScope.isActive) {
                    errorHandler.onError(ORFAnalyticsException("Error while tracking event $method", e))
                }
            }
        }
        return null
    }
}
