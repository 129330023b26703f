// Stand-in for the emoji rendering engine (EmojiCompat-style processor, not rebuilt). It holds the
// load state and the queued callbacks; it has no emoji data, so process leaves text unchanged.
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class EmojiProcessor {
    public static volatile EmojiProcessor instance;

    public final ReadWriteLock lock = new ReentrantReadWriteLock();
    /** 0 loading, 1 loaded, 2 failed, 3 not started. */
    public int loadState = 3;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final List<ReprocessCallback> initCallbacks = new ArrayList<>();

    public static EmojiProcessor get() {
        EmojiProcessor current = instance;
        if (current == null) throw new IllegalStateException("EmojiProcessor is not initialized");
        return current;
    }

    public int getLoadState() {
        this.lock.readLock().lock();
        try {
            return this.loadState;
        } finally {
            this.lock.readLock().unlock();
        }
    }

    /** Adds emoji spans to text in [start, end); without emoji data the text is returned as is. */
    public CharSequence process(CharSequence text, int start, int end) {
        return text;
    }
}
