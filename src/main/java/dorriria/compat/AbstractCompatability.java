package dorriria.compat;

import dorriria.base.DorriRiaException;
import dorriria.base.MetaType;
import dorriria.base.PathJanitor;
import dorriria.xml.CmnXml;

import java.io.File;
import java.io.InputStream;

/** Class supplied by compatability plugins. */
public abstract class AbstractCompatability {
    
    private PathJanitor janitor;
    
    /**
     * Stores the janitor so subclasses can reach it through getJanitor; it stays null until init
     * is called.
     */
    public void init(PathJanitor janitor) {
        this.janitor = janitor;
    }
    
    public PathJanitor getJanitor() {
        return janitor;
    }
    
    /**
     * Parses a metadata stream of the given type into its XML root object, wrapping failures in
     * DorriRiaException.
     */
    public abstract CmnXml.DorriRiaRoot parseXml(MetaType type, InputStream in, boolean verbose) throws DorriRiaException;
    
    public abstract IBuildPlugin getPlugin(File file) throws Exception;

}
