/*
 * Holds a serializable description of a callable (receiver, declaring class, name, signature) and
 * chooses which owner object describes its declaring class. Subclasses build the actual callable
 * in computeDelegate, and the result can be kept in a field that serialization skips.
 */
package unnamed;

import java.io.Serializable;

public abstract class CallableBinding implements ReflectedCallable, Serializable {
    public final Object receiver;
    public final String name;
    public final Class type;
    public final String signature;
    public final boolean reflective;

    /**
     * Transient, so this field is null again after deserialization even if it was set before.
     */
    public transient ReflectedCallable delegate;

    public CallableBinding(Object receiver, Class type, String name, String signature, boolean reflective) {
        this.receiver = receiver;
        this.type = type;
        this.name = name;
        this.signature = signature;
        this.reflective = reflective;
    }

    public final DeclarationOwner createAdapter() {
        boolean reflective = this.reflective;
        Class type = this.type;
        return reflective ? new PackageOwner(type) : ReflectionSupport.ownerOf(type);
    }

    public abstract ReflectedCallable computeDelegate();
}
