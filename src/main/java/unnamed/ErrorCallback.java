package unnamed;

/** A one-argument callback, such as an error handler or a check on a value. */
public interface ErrorCallback {
    Object invoke(Object value);
}
