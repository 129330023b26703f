package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Results waiting for an activity result, keyed by request code.
 */
public final class PendingResults {
    public final Map<Integer, ChannelResult> callbacks = new HashMap<>();
}
