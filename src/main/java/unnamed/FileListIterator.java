/*
 * Yields the root file first, then each direct child of the root one per call, and returns null
 * once none remain.
 */
package unnamed;

import java.io.File;

public final class FileListIterator extends FileSource {
    public int childIndex;
    public File[] children;
    public boolean rootVisited;

    public FileListIterator(File root) {
        super(root);
    }

    @Override
    public File next() {
        if (!this.rootVisited) {
            this.rootVisited = true;
            return this.root;
        }
        File[] children = this.children;
        // Once the listed children are used up, every later call returns null.
        if (children != null && this.childIndex >= children.length) {
            return null;
        }
        // The root is listed lazily on the first call after the root itself. A null or empty
        // listing ends iteration right away with null.
        if (children == null) {
            File[] listedFiles = this.root.listFiles();
            this.children = listedFiles;
            if (listedFiles == null || listedFiles.length == 0) {
                return null;
            }
        }
        return this.children[this.childIndex++];
    }
}
