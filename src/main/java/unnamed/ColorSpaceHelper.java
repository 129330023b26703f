/*
 * Gives the platform's named sRGB color space.
 */
package unnamed;

import android.graphics.ColorSpace;

public final class ColorSpaceHelper {
    public static ColorSpace getSrgb() {
        return ColorSpace.get(ColorSpace.Named.SRGB);
    }
}
