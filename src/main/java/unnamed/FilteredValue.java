/*
 * Wraps a value that has passed its checks so far. filter keeps it when the predicate accepts it
 * and otherwise returns a RejectedValue carrying the name, handler and kind.
 */
package unnamed;

public final class FilteredValue extends CheckedValue {
    public final Object value;
    public final int kind;
    public final CoroutineFactory handler;

    public FilteredValue(Object value, int kind, CoroutineFactory handler) {
        super(0);
        this.value = value;
        this.kind = kind;
        this.handler = handler;
    }

    @Override
    public final CheckedValue filter(String name, ErrorCallback predicate) {
        Object value = this.value;
        // The predicate must return a Boolean, because null would throw on unboxing.
        if ((Boolean) predicate.invoke(value)) return this;
        return new RejectedValue(value, name, this.handler, this.kind);
    }

    @Override
    public final Object getValue() {
        return this.value;
    }
}
