package unnamed;

/** A daemon thread of the worker pool, so idle workers never keep the process alive. */
public final class WorkerThread extends Thread {
    public WorkerThread(Runnable runnable) {
        super(runnable);
        setDaemon(true);
    }
}
