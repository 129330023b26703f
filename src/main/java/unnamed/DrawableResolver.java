/*
 * Loads drawables through a context and builds Porter-Duff color filters from a color and blend
 * mode, passing each argument straight to the platform call.
 */
package unnamed;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

public class DrawableResolver {
    /** Loads a drawable resource, resolved against the context's theme. */
    public Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }

    public static PorterDuffColorFilter getPorterDuffColorFilter(int color, PorterDuff.Mode mode) {
        return new PorterDuffColorFilter(color, mode);
    }
}
