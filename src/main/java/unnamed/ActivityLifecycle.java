package unnamed;

/**
 * The lifecycle of the activity a plug-in is bound to, as handed to HiddenLifecycleReference.
 */
public interface ActivityLifecycle {
}
