package unnamed;

/** A node in a job's completion list; job is the job it is installed in. */
public abstract class CompletionNode {
    public CancellableChild job;

    public final CancellableChild getJob() {
        return job;
    }

    /** Whether the node is to be told when the job starts cancelling. */
    public abstract boolean handlesCancellation();

    /** Runs when the job is cancelled or completes with cause. */
    public abstract void cancelParent(Throwable cause);
}
