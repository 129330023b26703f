package unnamed;

/** Marks a callable that may be reflected on. */
public interface ReflectedCallable {
}
