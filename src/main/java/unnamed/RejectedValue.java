package unnamed;

/** A value that failed the check name: kind 0 makes reading it throw, other kinds read null. */
public final class RejectedValue extends CheckedValue {
    public final Object value;
    public final String name;
    public final CoroutineFactory handler;
    public final int kind;

    public RejectedValue(Object value, String name, CoroutineFactory handler, int kind) {
        super(1);
        this.value = value;
        this.name = name;
        this.handler = handler;
        this.kind = kind;
    }

    @Override
    public CheckedValue filter(String name, ErrorCallback predicate) {
        return this;
    }

    @Override
    public Object getValue() {
        if (kind == 0) {
            throw new IllegalStateException("Check " + name + " failed for " + value);
        }
        return null;
    }
}
