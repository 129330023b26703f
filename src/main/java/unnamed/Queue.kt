package unnamed

import kotlinx.coroutines.AbstractCoroutine
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.handleCoroutineException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * A producer coroutine joined to the channel it fills: its block runs with this queue as its
 * ProducerScope, readers receive from the same channel, and the channel closes when the block
 * ends. Elements are received as Nothing, so the queue reads as a channel of any element type.
 */
@OptIn(InternalCoroutinesApi::class)
@Suppress("UNCHECKED_CAST")
class Queue(context: CoroutineContext, private val items: Channel<*>) :
    AbstractCoroutine<Unit>(context, true, true),
    ProducerScope<Any?>,
    SendChannel<Any?> by items as SendChannel<Any?>,
    ReceiveChannel<Nothing> by items as ReceiveChannel<Nothing> {

    /** A queue of [capacity] slots, started at once with [producer] as its block. */
    constructor(producer: QueueHandler, capacity: Int) : this(EmptyCoroutineContext, Channel<Any?>(capacity)) {
        start(CoroutineStart.DEFAULT, this, producer as suspend Queue.() -> Unit)
    }

    override val channel: SendChannel<Any?> get() = this

    override fun onCompleted(value: Unit) {
        items.close()
    }

    override fun onCancelled(cause: Throwable, handled: Boolean) {
        if (!items.close(cause) && !handled) handleCoroutineException(context, cause)
    }

    // Cancelling the queue as a channel cancels its producer too.
    override fun cancel(cause: CancellationException?) {
        cancelInternal(cause ?: CancellationException("Queue was cancelled"))
    }

    @Deprecated("Kept for binary compatibility", level = DeprecationLevel.HIDDEN)
    override fun cancel() = cancelInternal(CancellationException("Queue was cancelled"))

    @Deprecated("Kept for binary compatibility", level = DeprecationLevel.HIDDEN)
    override fun cancel(cause: Throwable?): Boolean {
        cancelInternal(cause ?: CancellationException("Queue was cancelled"))
        return true
    }

    override fun cancelInternal(cause: Throwable) {
        val exception = cause as? CancellationException ?: CancellationException(cause.message).apply { initCause(cause) }
        items.cancel(exception)
        cancelCoroutine(exception)
    }
}
