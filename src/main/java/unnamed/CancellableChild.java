package unnamed;

/** A job that can be cancelled through its parent or its children. */
public interface CancellableChild {
    /** The parent job was cancelled. */
    void parentCancelled(CancellableChild parent);

    /** A child was cancelled with cause; true when this job takes the cancellation on. */
    boolean cancelForChild(Throwable cause);
}
