package unnamed;

import android.content.Context;

import androidx.window.extensions.layout.WindowLayoutInfo;

import java.util.ArrayList;
import java.util.Collections;

public final class LayoutConverter {
    private LayoutConverter() {}

    /** Copies the device's layout info into an app-side LayoutInfo with an unmodifiable feature list. */
    public static LayoutInfo convert(Context context, WindowLayoutInfo info) {
        return new LayoutInfo(Collections.unmodifiableList(new ArrayList<>(info.getDisplayFeatures())));
    }
}
