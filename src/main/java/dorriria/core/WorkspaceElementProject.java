/*
 * Treats a workspace element as a project built in eclipse mode whose selected configuration is
 * kept in a ".configuration" JSON file in the project directory. storeConfiguration rewrites that
 * file and records whether the selection changed, which isProjectDirty then reports.
 */
package dorriria.core;

import dorriria.core.conf.ConfMap;
import dorriria.core.impl.BuildMode;
import dorriria.util.FileUtil;
import dorriria.util.IOUtil;

import java.io.File;
import java.io.IOException;

public abstract class WorkspaceElementProject extends Project {

    /**
     * Stays false until storeConfiguration runs.
     */
    private boolean configurationChange = false;

    private static final String CONF_FILENAME = ".configuration";

    public WorkspaceElementProject(ElementC cElement) {
        super(cElement);
    }

    public void setup() throws Exception {
        elementC.getPart().addIgnores(CONF_FILENAME, ".project", ".settings", "gen", ".classpath");
    }

    public void unsetup() throws Exception {
        getPart().PROJECT.getFile(".project").delete();
    }

    public boolean isProjectDirty() {
        return configurationChange;
    }

    @Override
    public BuildMode mode() {
        return BuildMode.eclipse;
    }

    public void storeConfiguration() throws IOException {
        File f = getPart().PROJECT.getFile(CONF_FILENAME);
        ConfMap old = ConfMap.EMPTY;
        if (f.exists()) {
            old = ConfMap.fromJson(IOUtil.fileToString(f));
            FileUtil.deleteOrFail(f);
        }
        // An empty selection leaves no file, which a later call reads back as ConfMap.EMPTY.
        if (!getConfigurationSelected().isEmpty()) {
            IOUtil.stringToFile(getConfigurationSelected().asJson(), f);
        }
        // Compares the previous file contents with the new selection.
        configurationChange = !old.equals(getConfigurationSelected());
    }
}
