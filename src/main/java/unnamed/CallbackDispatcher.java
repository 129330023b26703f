package unnamed;

import java.util.List;

/**
 * Hands a load state to each callback, in list order, when run (posted to the main handler).
 */
public final class CallbackDispatcher implements Runnable {
    public final List<ReprocessCallback> callbacks;
    public final int loadState;

    // The third argument is the load failure, if any; the callbacks here need only the state.
    public CallbackDispatcher(List<ReprocessCallback> callbacks, int loadState, Object error) {
        this.callbacks = callbacks;
        this.loadState = loadState;
    }

    @Override
    public void run() {
        for (ReprocessCallback callback : this.callbacks) {
            callback.onLoadState(this.loadState);
        }
    }
}
