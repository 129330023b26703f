// Stand-in for the device's Window Extensions API (androidx.window.extensions), not rebuilt.
package androidx.window.extensions.layout;

import java.util.List;

/** The display features (folds, hinges) of a window, as the device reports them. */
public class WindowLayoutInfo {
    private final List<Object> displayFeatures;

    public WindowLayoutInfo(List<Object> displayFeatures) {
        this.displayFeatures = displayFeatures;
    }

    public List<Object> getDisplayFeatures() {
        return this.displayFeatures;
    }
}
