/*
 * Exposes the callable members of a Kotlin package, which the Kotlin reflection runtime finds from
 * the given JVM file class, as a DeclarationOwner.
 */
package unnamed;

import java.util.Collection;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KCallable;
import kotlin.reflect.KDeclarationContainer;

/** The package whose top-level declarations live in a file class. */
public final class PackageOwner implements DeclarationOwner {
    private final KDeclarationContainer container;

    public PackageOwner(Class type) {
        this.container = Reflection.getOrCreateKotlinPackage(type);
    }

    @Override
    public Collection<KCallable<?>> getMembers() {
        return container.getMembers();
    }
}
