package dorriria.compat;

import dorriria.api.IBuilderArgument;
import dorriria.version.DorriRiaVersion;

import java.io.File;
import java.io.FileFilter;
import java.util.Collection;

/**
 * Builder argument view with extra lookups used by compatibility plugins.
 */
public interface IBuilderArgumentInCompat extends IBuilderArgument {

    /**
     * Version of dorriria the build is targeting, so the plugin can adapt to it.
     */
    public DorriRiaVersion getTargetVersion();
    
    public Collection<File> getCheckedInArtifacts(String s);
    
    public File getExportDirectory(String s);
    
    public File getIntermediateDir(String s);
    
    public File getGenDirectory(String s);
    
    public String getArchiveName(String s);
    
    public FileFilter getFileFilter();
}
