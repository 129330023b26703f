/*
 * Converts window layout updates from the window extensions library into LayoutInfo and passes
 * each one to the registered listeners. One ReentrantLock guards both the cached layout and the
 * listener set, so updates and registrations never interleave. A new listener first receives the
 * latest layout, if there is one, then joins the set for later updates.
 */
package unnamed;

import android.content.Context;

import androidx.window.extensions.core.util.function.Consumer;
import androidx.window.extensions.layout.WindowLayoutInfo;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.concurrent.locks.ReentrantLock;

public final class WindowLayoutTracker implements LayoutConsumer, Consumer {
    public final Context context;
    public final ReentrantLock lock = new ReentrantLock();
    /**
     * Keeps insertion order, so listeners are notified in the order they were added; adding the
     * same listener twice keeps a single entry.
     */
    public final LinkedHashSet listeners = new LinkedHashSet();
    /**
     * Stays null until the first update, so listeners added before then get no initial call.
     */
    public LayoutInfo windowInfo;

    public WindowLayoutTracker(Context context) {
        this.context = context;
    }

    public void updateLayout(WindowLayoutInfo info) {
        this.lock.lock();
        try {
            // The converted layout is cached before notifying listeners, so a listener added later
            // receives this same value.
            this.windowInfo = LayoutConverter.convert(this.context, info);
            Iterator it = this.listeners.iterator();
            while (it.hasNext()) {
                ((LayoutConsumer) it.next()).accept(this.windowInfo);
            }
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    public void accept(Object value) {
        updateLayout((WindowLayoutInfo) value);
    }

    public void addListener(LayoutListener listener) {
        this.lock.lock();
        try {
            LayoutInfo tracked = this.windowInfo;
            if (tracked != null) {
                listener.accept(tracked);
            }
            this.listeners.add(listener);
        } finally {
            this.lock.unlock();
        }
    }
}
