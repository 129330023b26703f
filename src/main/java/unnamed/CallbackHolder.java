/*
 * Bundles an error callback and a coroutine scope with a private lock object and a volatile slot
 * for a cached queue.
 */
package unnamed;

import kotlinx.coroutines.CoroutineScope;

public final class CallbackHolder {
    public final ErrorCallback callback;
    public final Object lock;
    public volatile Queue cachedValue;
    public final CoroutineScope scope;

    public CallbackHolder(ErrorCallback callback, CoroutineScope scope) {
        this.callback = callback;
        this.scope = scope;
        this.lock = new Object();
    }
}
