package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

/** A shared count, and the native image handle an image decode reports its size to. */
public final class Counter {
    public final AtomicInteger value;
    public volatile NativeImageHandle handle;

    public Counter(int initial) {
        this.value = new AtomicInteger(initial);
    }
}
