package unnamed;

/** A parent's handle on a child job. */
public interface ChildLink {
    /** The child was cancelled with cause; true when the parent takes the cancellation on. */
    boolean childCancelled(Throwable cause);
}
