// Stand-in for the Flutter engine's JNI bridge, which the app does not ship.
package io.flutter.embedding.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FlutterJNI {
    /** Decoded image sizes by native handle, as the engine would receive them. */
    public static final Map<Long, int[]> imageSizes = new ConcurrentHashMap<>();

    /** Reports the decoded width and height of the image behind handle. */
    public static void nativeImageHeaderCallback(long handle, int width, int height) {
        imageSizes.put(handle, new int[] {width, height});
    }
}
