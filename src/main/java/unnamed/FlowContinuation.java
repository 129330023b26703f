/*
 * Holds the suspension state for the source's read call, with the last result and a label. When
 * resumed, it calls read again with itself so the suspended read can continue.
 */
package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class FlowContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final AsyncStore source;

    public FlowContinuation(AsyncStore source, Continuation completion) {
        super(completion);
        this.source = source;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.source.read(null, this);
    }
}
