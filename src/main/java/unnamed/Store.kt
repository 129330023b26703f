package unnamed

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.completeWith
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext

/** A state of a store; [level] is the version the state was read or written at. */
sealed class ResultWrapper<T>(@JvmField val level: Int)

/** A value read or written. */
class SuccessResult<T>(val value: T, level: Int) : ResultWrapper<T>(level)

/** Nothing has been read yet. */
class ErrorResult<T> : ResultWrapper<T>(-1)

/** Reading failed with [cause]. */
class FailureResult<T>(val cause: Throwable, level: Int) : ResultWrapper<T>(level)

/** The store is closed and ends its collectors. */
class CompletedResult<T> : ResultWrapper<T>(Int.MAX_VALUE)

/** The store's latest state, watched by its collectors; [signal] completes once one collects. */
class StoreCache {
    private val state = MutableStateFlow<ResultWrapper<Any?>>(ErrorResult())
    val flow: Flow<ResultWrapper<Any?>> get() = state
    val signal = CompletableDeferred<Unit>()

    fun currentState() = state.value

    fun update(result: ResultWrapper<Any?>) {
        state.value = result
    }
}

/** An update of a store's value: [deferred] gets what [transform] returns for the current value. */
class UpdateRequest<T>(
    val transform: suspend (T) -> T,
    val deferred: CompletableDeferred<T>,
    val state: ResultWrapper<*>,
    val context: CoroutineContext,
)

/** Pending updates, the count of those not yet handled, and the scope their consumer runs in. */
class PendingUpdates(val scope: CoroutineScope, val handle: suspend (UpdateRequest<*>) -> Unit) {
    val queue = Channel<UpdateRequest<*>>(Channel.UNLIMITED)
    val counter = Counter(0)
}

/** A gate within one process gets no change notices from other processes. */
val ConcurrencyGate.updates: Flow<Unit> get() = emptyFlow()

/**
 * A store of one value kept in a file: reads fill [cache], and updates, sent through [channel],
 * are applied one at a time under [concurrencyGate].
 */
class StoreHolder(val scope: CoroutineScope, private val operation: FileWriteOperation) {
    val cache = StoreCache()
    val concurrencyGate = ConcurrencyGate(operation.file.path)
    val channel = PendingUpdates(scope) { apply(it) }
    private val collectors = AtomicInteger()
    private val version = AtomicInteger()

    init {
        scope.launch { flushCacheBackground(this@StoreHolder) }
    }

    /** Counts a collector in; the first one lets the background flush start. */
    fun prepare() {
        if (collectors.getAndIncrement() == 0) cache.signal.complete(Unit)
    }

    /** Counts a collector out. */
    fun cleanup() {
        collectors.decrementAndGet()
    }

    /** Reads the stored value, under the gate when [locked]. */
    suspend fun fetch(locked: Boolean): ResultWrapper<Any?> {
        val value = if (locked) concurrencyGate.enter { operation.execute() } else operation.execute()
        return SuccessResult(value, version.get())
    }

    suspend fun ensureInitialized() {
        if (cache.currentState() !is SuccessResult<*>) cache.update(fetch(true))
    }

    /** The current state, read again first when [reload]. */
    suspend fun loadResult(reload: Boolean): ResultWrapper<Any?> {
        if (reload) cache.update(fetch(true))
        return cache.currentState()
    }

    @Suppress("UNCHECKED_CAST")
    private suspend fun apply(request: UpdateRequest<*>) {
        val update = request as UpdateRequest<Any?>
        update.deferred.completeWith(runCatching {
            concurrencyGate.enter {
                if (cache.currentState() !is SuccessResult<*>) cache.update(fetch(false))
                val old = (cache.currentState() as SuccessResult<Any?>).value
                val new = withContext(update.context) { update.transform(old) }
                // An unchanged value is not written again.
                if (new != old) {
                    operation.writeTo(new)
                    cache.update(SuccessResult(new, version.incrementAndGet()))
                }
                new
            }
        })
    }
}

/** Reads the value kept in [file]; a closed operation refuses to write. */
open class WriteOperation(val file: File) {
    val closed = AtomicBoolean(false)

    /** The stored value, or null while the file does not exist. */
    fun execute(): Any? = if (!file.exists()) null else FileInputStream(file).use { ValueSerializer.read(it) }
}

/** Writes and reads values with Java serialization. */
object ValueSerializer {
    fun write(value: Any?, out: OutputStream) = ObjectOutputStream(out).use { it.writeObject(value) }

    fun read(input: InputStream): Any? = ObjectInputStream(input).use { it.readObject() }
}

/** Passes writes on to [out] but leaves it open when closed, so its owner can still sync it. */
class OutputSink(private val out: OutputStream) : OutputStream() {
    override fun write(b: Int) = out.write(b)

    override fun write(b: ByteArray, off: Int, len: Int) = out.write(b, off, len)

    override fun flush() = out.flush()
}
