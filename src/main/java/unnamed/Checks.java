package unnamed;

public final class Checks {
    private Checks() {}

    /** Returns obj, or throws a NullPointerException with the given message if it is null. */
    public static <T> T requireNotNull(T obj, String message) {
        if (obj == null) throw new NullPointerException(message);
        return obj;
    }
}
