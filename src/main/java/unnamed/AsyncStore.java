package unnamed;

import kotlin.coroutines.Continuation;

/** A suspend read in Java form: it returns the value or COROUTINE_SUSPENDED. */
public interface AsyncStore {
    Object read(Object key, Continuation continuation);
}
