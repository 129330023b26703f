package unnamed;

public final class FlowContinuation extends Continuation2 {
    public Object result;
    public int label;
    public final AsyncStore source;

    public FlowContinuation(AsyncStore source, Continuation2 continuation2) {
        super(continuation2);
        this.source = source;
    }

    /**
     * Stores the result and flags label as resumed, then re-enters read with this frame.
     */
    @Override // unnamed.Continuation2
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.source.read(null, this);
    }
}
