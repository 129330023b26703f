package unnamed;

import java.util.List;

/** The app-side copy of a window's layout: its display features. */
public final class LayoutInfo {
    public final List<Object> displayFeatures;

    public LayoutInfo(List<Object> displayFeatures) {
        this.displayFeatures = displayFeatures;
    }
}
