/*
 * Each function forwards one call: store cleanup or write execution.
 */
package unnamed

internal suspend fun cleanupStore(store: StoreHolder) {
    store.cleanup()
}

internal suspend fun cleanupWrite(operation: WriteOperation): Any? {
    return operation.execute()
}
