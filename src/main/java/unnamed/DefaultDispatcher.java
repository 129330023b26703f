/*
 * Provides one shared coroutine dispatcher that passes every block to a worker pool. The pool is
 * built once from the scheduler settings. The static initializer sets the pool before publishing
 * INSTANCE, so anyone reading INSTANCE gets a dispatcher whose pool is already set.
 */
package unnamed;

import kotlin.coroutines.CoroutineContext;

public final class DefaultDispatcher extends CoroutineDispatcher {
    public static final DefaultDispatcher INSTANCE;
    public WorkerPool pool;

    static {
        int corePoolSize = SchedulerConfig.corePoolSize;
        int maxPoolSize = SchedulerConfig.maxPoolSize;
        long idleWorkerKeepAliveNs = SchedulerConfig.idleWorkerKeepAliveNs;
        String schedulerName = SchedulerConfig.schedulerName;
        DefaultDispatcher dispatcher = new DefaultDispatcher();
        dispatcher.pool = new WorkerPool(corePoolSize, maxPoolSize, idleWorkerKeepAliveNs, schedulerName);
        INSTANCE = dispatcher;
    }

    @Override // unnamed.CoroutineDispatcher
    public void dispatch(CoroutineContext context, Runnable block) {
        // The coroutine context is ignored, and every block goes to the pool with false as its
        // second argument.
        this.pool.dispatch(block, false);
    }

    @Override // unnamed.CoroutineDispatcher
    public void close() {
        // The shared instance is used by every caller, so closing it is refused with an exception.
        throw new UnsupportedOperationException("Dispatchers.Default cannot be closed");
    }

    @Override // unnamed.CoroutineDispatcher
    public String toString() {
        return "Dispatchers.Default";
    }
}
