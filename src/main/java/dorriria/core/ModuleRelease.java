/*
 * Element release for a module, built from its release and build directories.
 */
package dorriria.core;

import java.io.File;

public class ModuleRelease extends ElementRelease {

  public ModuleRelease(File releaseDir, File buildDir) {
    super(releaseDir, buildDir);
  }

}
