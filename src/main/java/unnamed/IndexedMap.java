package unnamed;

import java.util.Collection;

/** IndexedMapBase with bulk key operations, as used by its key view. */
public class IndexedMap extends IndexedMapBase {
    public boolean containsAllKeys(Collection collection) {
        for (Object key : collection) {
            if (!containsKey(key)) return false;
        }
        return true;
    }

    /** Removes every key in the collection; true if any was present. */
    public boolean removeAllKeys(Collection collection) {
        int before = this.count;
        for (Object key : collection) {
            int index = indexOfKey(key);
            if (index >= 0) removeAt(index);
        }
        return before != this.count;
    }
}
