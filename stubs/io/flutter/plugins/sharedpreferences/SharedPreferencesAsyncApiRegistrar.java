// Stand-in for the async API of the Flutter shared_preferences plugin, which the app does not ship.
package io.flutter.plugins.sharedpreferences;

import kotlin.coroutines.Continuation;

/** Reads string preferences; a suspend call in Java form, returning the value or COROUTINE_SUSPENDED. */
public interface SharedPreferencesAsyncApiRegistrar {
    Object getString(String key, Object options, Continuation<? super String> continuation);
}
