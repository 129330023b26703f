/*
 * Blends two ARGB colors by the source-over rule, using integer arithmetic on 0–255 channels.
 */
package unnamed;

import android.graphics.Color;

public final class ColorBlend {
    private ColorBlend() {}

    /** Composites the ARGB color fg over bg ("source over"), returning the ARGB result. */
    public static int composite(int fg, int bg) {
        int fgA = Color.alpha(fg);
        int bgA = Color.alpha(bg);
        // Result alpha: fgA 128 over bgA 255 gives 255.
        int a = 0xFF - (0xFF - fgA) * (0xFF - bgA) / 0xFF;
        return Color.argb(a,
                channel(Color.red(fg), fgA, Color.red(bg), bgA, a),
                channel(Color.green(fg), fgA, Color.green(bg), bgA, a),
                channel(Color.blue(fg), fgA, Color.blue(bg), bgA, a));
    }

    private static int channel(int fg, int fgA, int bg, int bgA, int a) {
        // Guards the division when both colors are fully transparent.
        if (a == 0) return 0;
        return (0xFF * fg * fgA + bg * bgA * (0xFF - fgA)) / (a * 0xFF);
    }
}
