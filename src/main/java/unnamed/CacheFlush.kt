/*
 * Thin suspend wrappers around a StoreHolder: one prepares it, one waits for the cache signal and
 * then follows gate updates, and one returns a completed cache state or loads a fresh result.
 */
package unnamed

import kotlinx.coroutines.flow.conflate

internal suspend fun flushCache(store: StoreHolder) {
    store.prepare()
}

internal suspend fun flushCacheBackground(store: StoreHolder) {
    store.cache.signal.await()
    // Only the latest update is handled when several arrive while collecting
    store.concurrencyGate.updates.conflate().collect(flushCollector(store, 1))
}

internal suspend fun flushCacheAndReport(store: StoreHolder): Any? {
    if (store.cache.currentState() is CompletedResult) {
        return store.cache.currentState()
    }
    try {
        store.ensureInitialized()
    } catch (t: Throwable) {
        // Initialization errors are returned as a value rather than thrown, so callers get a
        // result on both paths.
        return FailureResult<Any?>(t, -1)
    }
    return store.loadResult(false)
}
