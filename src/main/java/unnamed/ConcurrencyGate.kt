package unnamed

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Coroutine-based lock gate that wraps around a code block.
 */
@Suppress("MemberVisibilityCanPrivate")
class ConcurrencyGate(scope: String) {
    private val mutex = Mutex()
    private val counter = Counter(4)
    private val queue = Queue(QueueHandler(2, null), 5)

    val count: Int get() = counter.value.get()

    /**
     * Suspended until the lock is acquired, the code are executed, and the lock is released.
     */
    suspend fun enter(code: suspend () -> Any?): Any? = mutex.withLock {
        // The mutex is not reentrant, so calling enter again from code suspends forever.
        code()
    }

    /**
     * Runs [code] without waiting for the lock; [code] receives whether the lock was acquired,
     * and the lock is released afterwards only if it was.
     */
    suspend fun enterNoWait(code: suspend (Boolean) -> Any?): Any? {
        // Returns false at once when the lock is held; code still runs.
        val acquired = mutex.tryLock()
        return try {
            code(acquired)
        } finally {
            // Unlocking a mutex this call did not lock would throw.
            if (acquired) mutex.unlock()
        }
    }
}
