/*
 * A function reference bound to an ErrorSink receiver. Invoking it with a Throwable passes that
 * error to the sink's onError and returns Unit.
 */
package unnamed;

import kotlin.Unit;

public final class ErrorForwarder extends FunctionReferenceBase implements ErrorCallback {
    public ErrorForwarder(int arity, Object boundReceiver, Class owner, String name, String signature, int flags, int extraFlags) {
        super(arity, boundReceiver, owner, name, signature, flags, extraFlags);
    }

    @Override
    public final Object invoke(Object p1) {
        Throwable error = (Throwable) p1;
        ((ErrorSink) this.receiver).onError(error);
        return Unit.INSTANCE;
    }
}
