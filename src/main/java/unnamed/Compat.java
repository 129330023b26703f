package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;

public final class Compat {
    private Compat() {}

    /** Loads a color state list resource, resolved against the context's theme. */
    public static ColorStateList loadColorStateList(Context context, int resId) {
        return context.getColorStateList(resId);
    }
}
