/*
 * Builds the provider list once, in the static initializer, from a single ServiceProvider
 * instance. A failure while creating it is rethrown as ServiceConfigurationError, which fails
 * class initialization.
 */
package unnamed;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceConfigurationError;

import kotlin.sequences.SequencesKt;

public abstract class ProviderRegistry {
    public static final List providers;

    static {
        Iterator it;
        try {
            it = Arrays.asList(new ServiceProvider[]{new ServiceProvider()}).iterator();
        } catch (Throwable error) {
            throw new ServiceConfigurationError(error.getMessage(), error);
        }
        providers = SequencesKt.toList(SequencesKt.asSequence(it));
    }
}
