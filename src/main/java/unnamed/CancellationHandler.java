package unnamed;

/** Marks a handler installed to run when a continuation is cancelled. */
public interface CancellationHandler {
}
