package unnamed

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.suspendCancellableCoroutine
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Suspend blocks started by their callers; [kind] picks the block and [first] and [second] hold
 * what it captured. The completion argument is always null: the caller supplies its own.
 */
class CoroutineBlock(
    private val first: Any?,
    private val second: Any?,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    constructor(first: Any?, completion: Continuation<*>?, kind: Int) : this(first, null, completion, kind)

    override suspend fun invoke(scope: CoroutineScope) {
        run(scope)
    }

    @Suppress("UNCHECKED_CAST")
    suspend fun run(scope: CoroutineScope): Any? = when (kind) {
        // The producer of a channel flow, run with its queue as scope.
        1 -> (first as ScopeParams<Any?>).block(scope as ProducerScope<Any?>)
        // Asks the media scanner to scan file [second]; gives the content Uri it reports.
        6 -> suspendCancellableCoroutine<Uri?> { cont ->
            MediaScannerConnection.scanFile(first as Context, arrayOf((second as File).absolutePath), null) { _, uri ->
                cont.resume(uri)
            }
        }
        // The consumer of a store's updates: it handles messages until none is left pending.
        7 -> {
            val channel = first as PendingUpdates
            do {
                channel.handle(channel.queue.receive())
            } while (channel.counter.value.decrementAndGet() != 0)
        }
        else -> throw IllegalArgumentException("Unknown block kind $kind")
    }
}

