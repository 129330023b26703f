/*
 * Live Set view over the keys of an IndexedMap. Lookups and removals go straight to the map, and
 * add and addAll always throw UnsupportedOperationException. Keys are read by index through keyAt,
 * and the map's count gives the size.
 */
package unnamed;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public final class MapKeySet implements Set {
    public final IndexedMap map;

    public MapKeySet(IndexedMap map) {
        this.map = map;
    }

    @Override public final boolean add(Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override public final boolean addAll(Collection collection) {
        throw new UnsupportedOperationException();
    }

    @Override public final void clear() {
        this.map.clear();
    }

    @Override public final boolean contains(Object obj) {
        return this.map.containsKey(obj);
    }

    @Override public final boolean containsAll(Collection collection) {
        return this.map.containsAllKeys(collection);
    }

    /**
     * Equal when the sizes match and every element of the other set is a key. A
     * NullPointerException or ClassCastException from the lookup counts as not equal.
     */
    @Override public final boolean equals(Object obj) {
        IndexedMap backing = this.map;
        if (this == obj) return true;
        if (obj instanceof Set) {
            Set set = (Set) obj;
            try {
                if (backing.count == set.size() && backing.containsAllKeys(set)) return true;
            } catch (NullPointerException unused) {
            } catch (ClassCastException unused) {
            }
        }
        return false;
    }

    /**
     * Sum of the key hashes with null as 0, so it matches any other Set holding the same elements.
     */
    @Override public final int hashCode() {
        IndexedMapBase backing = this.map;
        int i = 0;
        for (int index = backing.count - 1; index >= 0; index--) {
            Object obj = backing.keyAt(index);
            i += obj == null ? 0 : obj.hashCode();
        }
        return i;
    }

    @Override public final boolean isEmpty() {
        return this.map.isEmpty();
    }

    @Override public final Iterator iterator() {
        return new IndexIterator(this.map, 0);
    }

    /**
     * Removing a key removes its whole entry, value included, from the map.
     */
    @Override public final boolean remove(Object obj) {
        IndexedMapBase backing = this.map;
        int i = backing.indexOfKey(obj);
        if (i >= 0) {
            backing.removeAt(i);
            return true;
        }
        return false;
    }

    @Override public final boolean removeAll(Collection collection) {
        return this.map.removeAllKeys(collection);
    }

    @Override public final boolean retainAll(Collection collection) {
        IndexedMapBase backing = this.map;
        // Runs from the top index down, so a removal at an index only concerns indices already
        // checked. For example, 5 keys with 2 removed leave count 3, and the method returns true.
        int i = backing.count;
        int index = i - 1;
        while (index >= 0) {
            if (!collection.contains(backing.keyAt(index))) {
                backing.removeAt(index);
            }
            index--;
        }
        return i != backing.count;
    }

    @Override public final int size() {
        return this.map.count;
    }

    /**
     * When the given array is too short, a new one of the same component type is allocated. A
     * longer array gets null right after the last key.
     */
    @Override public final Object[] toArray(Object[] array) {
        IndexedMapBase backing = this.map;
        int size = backing.count;
        if (array.length < size) {
            array = (Object[]) Array.newInstance(array.getClass().getComponentType(), size);
        }
        for (int i = 0; i < size; i++) {
            array[i] = backing.keyAt(i);
        }
        if (array.length > size) {
            array[size] = null;
        }
        return array;
    }

    @Override public final Object[] toArray() {
        IndexedMapBase backing = this.map;
        int size = backing.count;
        Object[] array = new Object[size];
        for (int i = 0; i < size; i++) {
            array[i] = backing.keyAt(i);
        }
        return array;
    }
}
