/*
 * Records selected files or directories so a path can be asked whether it lies under a selection,
 * or only on the way to one. full holds the chosen paths; partial holds those paths, their
 * ancestors and the given roots, and it bounds the upward searches.
 */
package dorriria.core.util;

import dorriria.util.StringUtil;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public class FileSelection {
    final Set<File> partial = new HashSet<File>();
    final Set<File> full = new HashSet<File>();
    public FileSelection(File ... roots) {
        for (File r : roots)
            partial.add(r);
    }
    public void add(File select) {
        // A path already covered by a selected ancestor is not recorded again.
        if (isSelected(select)) return;
        full.add(select);
        File f = select;
        // Climbing stops at the first path already partial. With root /lib, adding /lib/a/b marks
        // /lib/a/b and /lib/a partial and stops at /lib.
        while (f != null && ! partial.contains(f)) {
            partial.add(f);
            f = f.getParentFile();
        }
    }
    public boolean isSelected(File file) {
        File f = file;
        // The nearest ancestor found in full means selected; reaching a partial one first means
        // not selected.
        while (f != null) {
            if (full.contains(f)) return true;
            else if (partial.contains(f)) return false;
            f = f.getParentFile();
        }
        return false;
    }
    public boolean isPartiallySelected(File file) {
        return partial.contains(file);
    }
    @Override public String toString() {
        TreeSet<File> r = new TreeSet<File>(full);
        return StringUtil.prefix("\n    ", r);
    }
}
