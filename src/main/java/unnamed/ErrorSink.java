package unnamed;

/** Receives errors. */
public interface ErrorSink {
    void onError(Throwable error);
}
