package app.dispatch

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.AbstractCoroutineContextKey
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.getPolymorphicElement
import kotlin.coroutines.minusPolymorphicKey

/**
 * Base class to be extended by all coroutine dispatcher implementations.
 *
 * A dispatcher is stored in a coroutine context under the [ContinuationInterceptor] key
 * and runs the coroutine's tasks through [dispatch].
 */
@OptIn(ExperimentalStdlibApi::class)
abstract class CoroutineDispatcher :
    AbstractCoroutineContextElement(ContinuationInterceptor), ContinuationInterceptor {

    /**
     * Polymorphic key that finds any [CoroutineDispatcher] stored under [ContinuationInterceptor].
     */
    companion object Key : AbstractCoroutineContextKey<ContinuationInterceptor, CoroutineDispatcher>(
        ContinuationInterceptor,
        { it as? CoroutineDispatcher }
    )

    /**
     * Returns `true` if the execution of the coroutine should be performed with [dispatch].
     * Only the unconfined dispatcher runs the coroutine in place.
     */
    open fun isDispatchNeeded(): Boolean {
        // Dispatch is skipped only for UnconfinedDispatcher; every other subclass dispatches
        // unless it overrides this method.
        return this !is UnconfinedDispatcher
    }

    /**
     * Returns this dispatcher for the [ContinuationInterceptor] key or for a polymorphic key
     * that accepts it, `null` otherwise.
     */
    final override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? {
        // Lookups with a subclass key such as Key also match, because the polymorphic key accepts
        // this element when the cast succeeds.
        return getPolymorphicElement(key)
    }

    /**
     * Removes this dispatcher for the [ContinuationInterceptor] key or for a polymorphic key
     * that accepts it, otherwise leaves the context unchanged.
     */
    final override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext {
        // Removing by Key or by ContinuationInterceptor both drop this dispatcher, so a context
        // never keeps a stale interceptor.
        return minusPolymorphicKey(key)
    }

    /**
     * Dispatches execution of a runnable [block] in the given [context].
     * @param context the context of this dispatcher.
     * @param block the runnable task to be executed.
     */
    abstract fun dispatch(context: CoroutineContext, block: Runnable)

    /**
     * Class name plus a hex identity, so two instances of one dispatcher type can be told apart in
     * logs.
     */
    override fun toString(): String = "${this::class.java.simpleName}@${CoroutineScopes.hexAddress(this)}"
}
