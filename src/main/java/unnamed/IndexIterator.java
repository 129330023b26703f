package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks an IndexedMapBase by index, giving keys for kind 0 and values otherwise. remove writes
 * through to the map.
 */
public final class IndexIterator implements Iterator {
    public final IndexedMapBase map;
    public final int kind;
    public int index;
    public boolean canRemove;

    public IndexIterator(IndexedMapBase map, int kind) {
        this.map = map;
        this.kind = kind;
    }

    @Override
    public boolean hasNext() {
        return this.index < this.map.count;
    }

    @Override
    public Object next() {
        if (!hasNext()) throw new NoSuchElementException();
        int i = this.index++;
        this.canRemove = true;
        return this.kind == 0 ? this.map.keyAt(i) : this.map.valueAt(i);
    }

    @Override
    public void remove() {
        if (!this.canRemove) throw new IllegalStateException();
        // The next entry shifts into the removed slot, so the index steps back.
        this.map.removeAt(--this.index);
        this.canRemove = false;
    }
}
