package unnamed;

import kotlin.jvm.internal.Reflection;

/** Hands on to the Kotlin runtime's reflection. */
public final class ReflectionSupport {
    /** The Kotlin class of type, as the owner of its members. */
    public static DeclarationOwner ownerOf(Class type) {
        return Reflection.getOrCreateKotlinClass(type)::getMembers;
    }
}
