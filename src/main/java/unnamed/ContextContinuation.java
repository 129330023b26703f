/*
 * Holds the suspension state for the loader's load call: the context, pending state, last result
 * and a label. When resumed, it calls load again with itself so the suspended call can continue
 * from where it stopped.
 */
package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import android.content.Context;

public final class ContextContinuation extends ContinuationImpl {
    public Context context;
    public PendingState state;
    public Object result;
    public int label;
    public final ContextLoader loader;

    public ContextContinuation(ContextLoader loader, Continuation completion) {
        super(completion);
        this.loader = loader;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.loader.load(null, this);
    }
}
