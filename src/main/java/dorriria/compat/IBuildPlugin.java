/*
 * Describes one declared build plugin: its kind, the class it names, how that class is created
 * through a class loader built for it, and its builder inputs and outputs.
 */
package dorriria.compat;

import dorriria.base.BuildPluginType;
import dorriria.base.DorriRiaException;
import dorriria.base.PathJanitor;

import java.util.Collection;

public interface IBuildPlugin {

    BuildPluginType getType();
    
    String getPluginClass();

    Object instantiate(PathJanitor janitor, ClassLoader apiClassLoader, Collection<String> classPath) throws DorriRiaException;
    
    /** Returns builder input/output definition. */
    BuilderSignature getBuilderDef();
}
