package unnamed;

import android.content.SharedPreferences;

/** Holds the SharedPreferences file that preference writes go to; null until it is opened. */
public final class FileSourceHolder {
    public SharedPreferences preferences;
}
