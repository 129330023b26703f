package unnamed;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

/** The producer of a queue that carries no messages: it sends nothing, so the queue closes once started. */
public final class QueueHandler extends SuspendLambda {
    public QueueHandler(int arity, Continuation completion) {
        super(arity, completion);
    }

    @Override
    public Continuation create(Continuation completion, Object value) {
        return new QueueHandler(2, completion);
    }

    @Override
    public Object invoke(Object scope, Object completion) {
        return ((QueueHandler) create((Continuation) completion, scope)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        return Unit.INSTANCE;
    }
}
