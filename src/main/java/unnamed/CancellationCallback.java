package unnamed;

/** Marks a callback that releases a resumed value when its continuation was cancelled. */
public interface CancellationCallback {
}
