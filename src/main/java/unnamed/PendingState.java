package unnamed;

/** Marks the state a loader keeps in its frame while it is suspended. */
public interface PendingState {
}
