package unnamed;

import kotlin.coroutines.Continuation;

/** A suspend load in Java form: it returns the value or COROUTINE_SUSPENDED. */
public interface ContextLoader {
    Object load(Object argument, Continuation continuation);
}
