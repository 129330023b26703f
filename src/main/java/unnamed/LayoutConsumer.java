package unnamed;

/** Receives window layout updates. */
public interface LayoutConsumer<T> {
    void accept(T value);
}
