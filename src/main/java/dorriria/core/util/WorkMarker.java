/*
 * Flags a unit of work with an empty "<first file>.inprogress" file beside the first of the given
 * files. The work counts as complete once any of the files exists and the marker is gone. Creating
 * the marker before the work and removing it after means work stopped in between reads as in
 * progress, not complete.
 */
package dorriria.core.util;

import dorriria.util.IOUtil;

import java.io.File;
import java.io.IOException;

public class WorkMarker {
    private final File[] files;
    private final File marker;

    public WorkMarker(File ... files) {
        this.files = files;
        // At least one file is required; the marker name comes from the first one.
        this.marker = new File(files[0].getParent(), files[0].getName() + ".inprogress");
    }
    private boolean fileExists() {
        boolean exists = false;
        for (File f : files)
            if (f.exists())
                exists = true;
        return exists;
    }
    public boolean isComplete() {
        return fileExists() && ! marker.exists();
    }
    public boolean isInProgress() {
        return marker.exists();
    }
    public void create() {
        try {
            marker.getParentFile().mkdirs();
            // The marker's content is empty; only its existence matters.
            IOUtil.stringToFile("", marker);
        } catch (IOException e) { throw new Error("Could not create work marker: " + marker + "\n " + e.getMessage()); }
    }
    public void remove() {
        // A marker that cannot be deleted is thrown as an Error, since it would otherwise keep the
        // work marked as unfinished.
        if (! marker.delete())
            throw new Error("Could not delete work marker: " + marker);
    }
}
