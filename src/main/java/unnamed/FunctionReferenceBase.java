package unnamed;

import kotlin.jvm.internal.FunctionReferenceImpl;

/** A bound function reference of the Kotlin runtime; extraFlags are added to flags. */
public abstract class FunctionReferenceBase extends FunctionReferenceImpl {
    public FunctionReferenceBase(int arity, Object boundReceiver, Class owner, String name, String signature, int flags, int extraFlags) {
        super(arity, boundReceiver, owner, name, signature, flags | extraFlags);
    }
}
