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
     * Returns null at once and does the work in a launched coroutine, so proxied methods should
     * return Unit or a nullable type.
     */
    override fun invoke(proxy: Any, method: Method, args: Array<Any>?): Any? {
        // equals, hashCode and toString of the proxy itself are answered here and never tracked.
        if (method.declaringClass == Any::class.java) {
            return when (method.name) {
                "equals" -> proxy === args?.get(0)
                "hashCode" -> System.identityHashCode(proxy)
                else -> "Tracked ${proxy.javaClass.interfaces.joinToString { it.name }}"
            }
        }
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
