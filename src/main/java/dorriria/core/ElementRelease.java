/*
 * Pairs an element's release directory with its build directory; both fields are visible only
 * inside this package.
 */
package dorriria.core;

import java.io.File;

public class ElementRelease {

    final File releaseDir, buildDir;

    public ElementRelease(File releaseDir, File buildDir) {
        this.releaseDir = releaseDir;
        this.buildDir = buildDir;
    }

}
