package unnamed;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** A pool of worker threads named after the scheduler, running blocks in arrival order. */
public final class WorkerPool extends ThreadPoolExecutor {
    private final AtomicInteger workers = new AtomicInteger();

    public WorkerPool(int corePoolSize, int maxPoolSize, long idleWorkerKeepAliveNs, String schedulerName) {
        super(corePoolSize, maxPoolSize, idleWorkerKeepAliveNs, TimeUnit.NANOSECONDS, new LinkedBlockingQueue<>());
        NamedThreadFactory factory = new NamedThreadFactory();
        setThreadFactory(runnable -> {
            Thread thread = factory.newThread(runnable);
            thread.setName(schedulerName + "-worker-" + workers.incrementAndGet());
            return thread;
        });
    }

    /** Queues block; a tail dispatch has no place of its own in a first-in first-out pool. */
    public void dispatch(Runnable block, boolean tailDispatch) {
        execute(block);
    }
}
