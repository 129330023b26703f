package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/** Preference values by key; once frozen, the store refuses changes. */
public final class PreferenceStore {
    public final Map<PreferenceKey, Object> map = new LinkedHashMap<>();
    public volatile boolean frozen;

    public void ensureMutable() {
        if (frozen) {
            throw new IllegalStateException("The preferences are frozen and can no longer change.");
        }
    }

    /** A null value removes the key. */
    public void set(PreferenceKey key, Object value) {
        ensureMutable();
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }
}
