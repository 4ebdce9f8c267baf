package at.orf.analytics.core

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class BindingMap(private val scope: CoroutineScope) {

    private val map = ConcurrentHashMap<Class<*>, MutableList<Any>>()
    private val waiters =
        ConcurrentHashMap<Class<*>, MutableList<suspend (List<Any>) -> Unit>>()

    fun addBinding(interfaceClass: Class<*>, binding: Any) {
        // A copy-on-write list, so a tracked call can go over the bindings while another is added.
        map.compute(interfaceClass) { _, list ->
            (list ?: CopyOnWriteArrayList()).apply { add(binding) }
        }
        notifyWaiters(interfaceClass)
    }

    private fun notifyWaiters(interfaceClass: Class<*>) {
        // Waiters run in a separate coroutine, so addBinding returns without resuming them itself.
        scope.launch {
            // Removing the whole list means each waiter is called at most once.
            val pending = waiters.remove(interfaceClass) ?: return@launch
            pending.forEach { it(getBindingsInternal(interfaceClass)) }
        }
    }

    private fun getBindingsInternal(interfaceClass: Class<*>): List<Any> =
        map[interfaceClass] ?: emptyList()

    suspend fun awaitBindings(interfaceClass: Class<*>): List<Any> =
        suspendCancellableCoroutine { cont ->
            val existing = getBindingsInternal(interfaceClass)
            if (existing.isNotEmpty()) {
                cont.resume(existing)
            } else {
                val waiter: suspend (List<Any>) -> Unit = { bindings ->
                    cont.resume(bindings)
                }
                // A waiter added here is resumed by the next addBinding for this interface; a
                // binding added between the check above and this call is found by the check below.
                waiters.compute(interfaceClass) { _, list ->
                    (list ?: mutableListOf()).apply { add(waiter) }
                }
                if (getBindingsInternal(interfaceClass).isNotEmpty()) {
                    notifyWaiters(interfaceClass)
                }
                cont.invokeOnCancellation {
                    // Drops this waiter so a later addBinding will not resume a cancelled
                    // continuation; an emptied list maps to nothing and removes the key.
                    waiters.compute(interfaceClass) { _, list ->
                        list?.filterNot { it == waiter }?.toMutableList()
                    }
                }
            }
        }
}
