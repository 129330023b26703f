package unnamed;

import android.graphics.PorterDuff;

public final class DrawableTintManager {
    /** Tint mode used when none is given. */
    public static final PorterDuff.Mode DEFAULT_MODE = PorterDuff.Mode.SRC_IN;

    private DrawableTintManager() {}
}
