/*
 * Element project for a module; getMETA narrows the metadata to ModuleBuildMeta by a cast.
 */
package dorriria.core;

import java.io.File;

public class ModuleProject extends ElementProject {

  public ModuleProject(ModuleBuildMeta META, File dir) {
    super(META, dir);
  }

  public ModuleBuildMeta getMETA() {
    return (ModuleBuildMeta) META;
  }


}
