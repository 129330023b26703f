package unnamed;

/** A value going through checks; failures counts the checks it failed. */
public abstract class CheckedValue {
    public final int failures;

    public CheckedValue(int failures) {
        this.failures = failures;
    }

    /** This value if predicate holds for it, else a rejected value that carries name. */
    public abstract CheckedValue filter(String name, ErrorCallback predicate);

    public abstract Object getValue();
}
