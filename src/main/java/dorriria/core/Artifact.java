/*
 * Describes an artifact by name, root directories and owning configured element, with existence
 * checks and deletion. The module form adds its artifact files and can merge in release artifacts
 * or dependencies for a scope.
 */
package dorriria.core;

import dorriria.api.common.Scope;
import dorriria.base.DorriRiaException;
import dorriria.core.impl.Exclude;

import java.io.File;
import java.util.Collection;

public interface Artifact
{
    String getName();
    File[] getRoots();
    ElementC getElementC();

    void delete();
    boolean exists();
    
    public interface Module extends Artifact {

        ModuleC getElementC();
        Collection<File> getArtifactFiles();
        
        void subsumeDependencies(Scope s) throws DorriRiaException;
        
        void subsume(ModuleReleaseArtifact a, Scope s, Exclude ex) throws DorriRiaException;
    }
    
    public interface Product extends Artifact
    {
    }    
}
