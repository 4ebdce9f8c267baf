package at.orf.analytics.core

import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Main class of the ORF Analytics library.
 *
 * This class is a singleton which can be initialized by calling [initialize]. Afterwards, the instance of
 * this class can be retrieved by calling [getInstance].
 *
 * Calling [track] to create an implementation of an analytics interface returns an instance of that given
 * interface which produces analytics calls to platforms for which registered [AnalyticsBinding]s are
 * registered.
 *
 * The given platform bindings will not reference the interface implementation. Calling any method of the
 * interface implementation will start a coroutine in [coroutineScope] where all actually registered
 * bindings for the specific interface class will be called.
 */
class ORFAnalytics internal constructor(
    private val coroutineScope: CoroutineScope,
    private val logger: ORFAnalyticsLogger = ORFAnalyticsLogger.NoOp,
    private val errorHandler: ORFAnalyticsErrorHandler = ORFAnalyticsErrorHandler.logErrors(logger),
) {

    /**
     * Bindings are held separately from the proxies, so bindings registered after track was called
     * are still reached through a proxy created earlier.
     */
    private val analyticsBindings = BindingMap(coroutineScope)
    /**
     * One proxy per interface class: repeated track calls for the same interface return the
     * identical instance, and computeIfAbsent keeps concurrent callers from creating two.
     */
    private val proxies: ConcurrentHashMap<Class<*>, Any> = ConcurrentHashMap()

    /**
     * Tracks an `@Analytics` interface, returning an interface implementation which delegates calls to all
     * registered [AnalyticsBinding] instances for that interface.
     *
     * Internally, this method uses [java.lang.reflect.Proxy] to create an interface implementation for the
     * given interface class at runtime.
     *
     * @param T the type of the analytics interface to track
     * @param interfaceClass the class representing the analytics interface
     * @return an instance implementing the given analytics interface `T`
     */
    fun <T> track(interfaceClass: Class<T>): T {
        // The cache is keyed by interface class and its value was built for that same class, so
        // the cast to T always matches.
        @Suppress("UNCHECKED_CAST")
        return proxies.computeIfAbsent(interfaceClass) { _ ->
            Proxy.newProxyInstance(
                interfaceClass.classLoader,
                arrayOf(interfaceClass),
                BindingInvocationHandler(analyticsBindings, coroutineScope, errorHandler),
            )
        } as T
    }

    /**
     * Tracks an `@Analytics` interface, returning an interface implementation which delegates calls to all
     * registered [AnalyticsBinding] instances for that interface.
     *
     * Internally, this method uses [java.lang.reflect.Proxy] to create an interface implementation for the given
     * interface class at runtime.
     *
     * @param T the type of the analytics interface to track
     * @return an instance implementing the given analytics interface `T`
     */
    inline fun <reified T : Any> track(): T {
        // Reification lets callers write track<MyAnalytics>() without passing a Class object.
        return track<T>(T::class.java)
    }

    /**
     * The default key is the binding's runtime class, not the analytics interface it implements,
     * so proxies for that interface will not find it; pass the interface class explicitly or use
     * the reified overload.
     */
    fun <T : Any> registerBinding(binding: T, interfaceClass: Class<out T> = binding::class.java) {
        analyticsBindings.addBinding(interfaceClass, binding)
    }

    /**
     * T is the static type at the call site, so registerBinding<MyAnalytics>(impl) files the
     * binding under MyAnalytics even when impl's concrete class differs.
     */
    inline fun <reified T : Any> registerBinding(binding: T) {
        registerBinding(binding, T::class.java)
    }

    companion object {

        /**
         * Singleton instance of this class.
         *
         * Initialized by calling the [initialize] function first.
         */
        @Volatile
        private var instance: ORFAnalytics? = null

        /**
         * Initializes the singleton instance of this class in its default configuration.
         *
         * @property coroutineScope a coroutine scope which calls to [ORFAnalytics] interface methods will be
         * delegated to
         * @return an instance of this class
         */
        fun initialize(
            coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
            logger: ORFAnalyticsLogger = ORFAnalyticsLogger.NoOp,
            errorHandler: ORFAnalyticsErrorHandler = ORFAnalyticsErrorHandler.logErrors(logger),
        ): ORFAnalytics {
            // Only the first call's arguments take effect; later calls return the existing
            // instance and silently ignore their scope, logger and error handler. The
            // unsynchronized read keeps the common path lock-free, and the second check inside the
            // lock stops two racing threads from both constructing an instance.
            return instance ?: synchronized(this) {
                instance ?: ORFAnalytics(coroutineScope, logger, errorHandler).also { instance = it }
            }
        }

        /**
         * Returns the singleton instance of this class, initializing it with the default configuration if
         * [initialize] has not been called before.
         *
         * @return an instance of this class
         */
        fun getInstance(): ORFAnalytics {
            // Calling this before initialize locks in the default IO scope and no-op logger, so a
            // later initialize with custom arguments has no effect.
            return instance ?: initialize()
        }
    }
}
