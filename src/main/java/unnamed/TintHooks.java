package unnamed;

/**
 * Marks a handler that supplies AppCompat tint lists. The implementation declares its own
 * getTintList(Context, int), so this interface adds no members.
 */
public interface TintHooks {
}
