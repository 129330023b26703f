package unnamed;

import android.graphics.ImageDecoder;

public final class DecoderHelper {
    /** Decodes into software memory, so the pixels can be read back. */
    public static void configure(ImageDecoder decoder) {
        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
    }
}
