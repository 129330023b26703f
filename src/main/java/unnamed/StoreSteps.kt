@file:Suppress("UNUSED_PARAMETER", "UNCHECKED_CAST")

package unnamed

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.takeWhile
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

// The step classes below keep the (completion, kind) arguments of their call sites; the
// completion is always null there and each class has one kind unless it says otherwise.

/** What a channel-backed flow is built from: its producer [block] and the buffer it fills. */
class ScopeParams<T>(
    val block: suspend ProducerScope<T>.() -> Unit,
    val context: CoroutineContext,
    val capacity: Int,
    val onBufferOverflow: BufferOverflow,
)

/** The context a new coroutine of [scope] gets with [added]: the elements of added win. */
fun foldCopies(scope: CoroutineContext, added: CoroutineContext, isNew: Boolean): CoroutineContext = scope + added

/** Kind 0 counts a collector of [holder] in; kind 2 reads its state. */
class StoreLambda(private val holder: StoreHolder, completion: Continuation<*>?, private val kind: Int) :
    suspend (Any?) -> Any? {
    override suspend fun invoke(receiver: Any?): Any? =
        if (kind == 2) flushCacheAndReport(holder) else flushCache(holder)
}

/** Keeps states while the store is not closed. */
class StepLambda(arity: Int, completion: Continuation<*>?) : suspend (Any?) -> Boolean {
    override suspend fun invoke(state: Any?) = state !is CompletedResult<*>
}

/** Drops values no newer than [seen], the state a collector has already emitted. */
class StateLambda(private val seen: Any?, completion: Continuation<*>?, kind: Int) : suspend (Any?) -> Boolean {
    override suspend fun invoke(state: Any?) =
        state is SuccessResult<*> && state.level <= (seen as ResultWrapper<*>).level
}

/** Counts a collector of [holder] out when its collection ends. */
class StoreStepLambda(private val holder: StoreHolder, completion: Continuation<*>?) :
    suspend (Any?, Throwable?) -> Unit {
    override suspend fun invoke(collector: Any?, cause: Throwable?) = cleanupStore(holder)
}

/** Reloads the store's cache on each change notice until the store is closed. */
fun flushCollector(store: StoreHolder, kind: Int) = FlowCollector<Any?> {
    if (store.cache.currentState() !is CompletedResult<*>) store.loadResult(true)
}

/**
 * One operator over a flow: kind 9 runs [first] when collection of flow [second] starts, 11 takes
 * and 10 drops values of [first] while [second] holds, 7 maps them with [second], and 8 runs
 * [second] when collection of [first] ends. A [safe] step also checks that its collector keeps
 * its coroutine context.
 */
open class FlowStep(private val first: Any, private val second: Any, private val kind: Int, private val safe: Boolean) :
    Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        val step = when (kind) {
            9 -> (second as Flow<Any?>).onStart(first as suspend FlowCollector<Any?>.() -> Unit)
            11 -> (first as Flow<Any?>).takeWhile(second as suspend (Any?) -> Boolean)
            10 -> (first as Flow<Any?>).dropWhile(second as suspend (Any?) -> Boolean)
            7 -> (first as Flow<Any?>).map(second as suspend (Any?) -> Any?)
            else -> (first as Flow<Any?>).onCompletion(second as suspend FlowCollector<Any?>.(Throwable?) -> Unit)
        }
        if (safe) flow { emitAll(step) }.collect(collector) else step.collect(collector)
    }
}

/** Maps store states to their values; a failed read is rethrown. */
class Wrapper(upstream: Flow<Any?>, kind: Int) : FlowStep(upstream, stateValue, kind, false)

private val stateValue: suspend (Any?) -> Any? = { state ->
    when (state) {
        is SuccessResult<*> -> state.value
        is FailureResult<*> -> throw state.cause
        else -> error("No value in state $state")
    }
}
