package unnamed;

import kotlin.reflect.KDeclarationContainer;

/** A class or package that declares callables, as the Kotlin runtime sees it. */
public interface DeclarationOwner extends KDeclarationContainer {
}
