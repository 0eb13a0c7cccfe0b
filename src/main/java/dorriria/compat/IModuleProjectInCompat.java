/*
 * Adds to the module project view the source directories, checked-in artifacts, released
 * dependencies and release subdirectory that compatibility code asks of a module.
 */
package dorriria.compat;

import dorriria.api.IModuleProject;
import dorriria.api.common.Scope;

import java.io.File;
import java.util.Collection;

public interface IModuleProjectInCompat extends IModuleProject {
        
    public File getSrcDirectory(Scope scope, String s);
    
    public Collection<File>  getCheckedInArtifacts(Scope scope, String repository);

    public Collection getReleasedDependencies(Scope s);
    
    public File getReleaseSubDir();
}
