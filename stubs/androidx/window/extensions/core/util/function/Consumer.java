// Stand-in for the device's Window Extensions API (androidx.window.extensions), not rebuilt.
package androidx.window.extensions.core.util.function;

/** Receives values pushed by the extensions, such as window layout changes. */
public interface Consumer<T> {
    void accept(T value);
}
