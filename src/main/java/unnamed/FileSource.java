package unnamed;

import java.io.File;

/** Yields files starting from root, one per next() call, until next() returns null. */
public abstract class FileSource {
    public final File root;

    public FileSource(File root) {
        this.root = root;
    }

    public abstract File next();
}
