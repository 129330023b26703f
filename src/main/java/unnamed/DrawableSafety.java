package unnamed;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.DrawableWrapper;

public final class DrawableSafety {
    private DrawableSafety() {}

    /**
     * A container is safe to mutate only when all its children are, and a wrapper when the
     * drawable it wraps is. Any other drawable is safe.
     */
    public static boolean canMutate(Drawable drawable) {
        if (drawable instanceof DrawableContainer) {
            Drawable.ConstantState state = drawable.getConstantState();
            if (state instanceof DrawableContainer.DrawableContainerState) {
                for (Drawable child : ((DrawableContainer.DrawableContainerState) state).getChildren()) {
                    if (child != null && !canMutate(child)) return false;
                }
            }
            return true;
        }
        if (drawable instanceof DrawableWrapper) {
            Drawable wrapped = ((DrawableWrapper) drawable).getDrawable();
            return wrapped == null || canMutate(wrapped);
        }
        return true;
    }
}
