package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An insertion-ordered map that can be frozen: while isMutable is false, ensureMutable throws.
 */
public final class ProtoMap<K, V> extends LinkedHashMap<K, V> {
    public boolean isMutable = true;

    public ProtoMap() {}

    public ProtoMap(Map<K, V> map) {
        super(map);
    }

    /** Returns a mutable copy holding the same entries. */
    public ProtoMap<K, V> mutableCopy() {
        return new ProtoMap<>(this);
    }

    public void ensureMutable() {
        if (!this.isMutable) throw new UnsupportedOperationException();
    }
}
