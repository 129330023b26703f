package unnamed;

import kotlin.ResultKt;

public final class Preconditions {
    /** Rethrows the failure held by a coroutine result, through the runtime's own check. */
    public static void throwOnFailure(Object result) {
        ResultKt.throwOnFailure(result);
    }

    public static PendingResult newPendingResult() {
        return new PendingResult();
    }
}
