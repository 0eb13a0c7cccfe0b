package dorriria.core;

import dorriria.api.common.Scope;
import dorriria.base.Backtrace;
import dorriria.base.DorriRiaException;
import dorriria.base.Task;
import dorriria.core.impl.Exclude;
import dorriria.core.util.WorkMarker;
import dorriria.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/** Represents a specific scope of a Module's release.
 * ie. the "MAIN" release of "1.0" includes what is "main-built" and contained in the "main-jar".
 * It just so happens that any "subsumed" modules are also considered to belong to the "MAIN" scope of this release. */
public class ModuleReleaseArtifact extends ElementReleaseArtifact implements Artifact.Module {

    public final Scope scope;

    /**The runtime artifact in the release directory. This is the .jar, or the folder containing classes/resources */
    public final File artifactFile;

    /**The directory inside the release directory providing all the artifacts related to this release "group" inner artifacts are not equivalent.*/
    public final File artifactGroup;

    /**
     * Files land under releaseConfDir/<scope>/, e.g. scope MAIN and filepart "x.jar" give
     * MAIN/x.jar and MAIN/x.jar.group beside it.
     */
    public static ModuleReleaseArtifact newModuleRelease(ModuleC moduleC, String artifact, String filepart, Scope scope, File releaseConfDir) {
        File parentDir = new File(releaseConfDir, ""+scope);
        File artifactGroup = new File(parentDir, filepart+".group");
        File artifactFile = new File(parentDir, filepart);
        WorkMarker marker = new WorkMarker(artifactFile, artifactGroup);
        return new ModuleReleaseArtifact(moduleC, artifact, marker, scope, artifactFile, artifactGroup);
    }

    private ModuleReleaseArtifact(ModuleC moduleC, String artifact, WorkMarker marker, Scope scope, File artifactFile, File artifactGroup) {
        // The marker handed to the super constructor is built here from artifactFile and
        // artifactGroup; the marker parameter is not passed on.
        super(moduleC, artifact, new WorkMarker(artifactFile, artifactGroup));
        this.scope = scope;
        this.artifactFile = artifactFile;
        this.artifactGroup = artifactGroup;
    }

    @Override
    public ModuleC getElementC() {
        return (ModuleC) super.getElementC();
    }

    public File getParentDir() {
        return artifactFile.getParentFile();
    }

    @Override
    public File[] getRoots() {
        return new File[] {
                artifactFile,
                artifactGroup
        };
    }

    public Collection<File> getArtifactFiles() {
        Collection<File> r = new ArrayList<>();
        if (artifactGroup.isDirectory()) {
            // listFiles returns null if the directory vanishes or cannot be read after the
            // isDirectory check.
            for (File f : artifactGroup.listFiles()) {
                if ("COPYRIGHT.txt".equals(f.getName()))
                    continue;
                r.add(f);
            }
        } else {
            if (artifactFile.exists()) {
                r.add(artifactFile);
            }
        }
        return r;
    }

    /**
     * The group directory is created only when at least one dependency is subsumed, so a release
     * without subsumed dependencies keeps no .group folder.
     */
    public void subsumeDependencies(Scope scope) throws DorriRiaException {
        Task.start("subsume dependencies", elementC.key);
        try {
            ModuleDeps deps = (ModuleDeps) elementC.getDependencies(scope);
            for (ModuleDeps.ModuleDep pd : deps.getModuleDeps()) {
                if (pd.subsumed) {
                    artifactGroup.mkdirs();
                    pd.getRelease(artifact).subsume(this, pd.scope, Exclude.NONE);
                }
            }
        } finally {
            Task.end(elementC.key);
        }
    }

    /**
     * Copies this release's group into the subsumer's group, then recurses into this module's MAIN
     * dependencies so their groups are merged as well.
     */
    public void subsume(ModuleReleaseArtifact subsumer, Scope subsumerScope, Exclude exclude) throws DorriRiaException {
        Backtrace.start("subsume", elementC.key);
        try {
            try {
                // A release with no group directory adds nothing of its own but still passes the
                // call on to its dependencies.
                if (artifactGroup.isDirectory()) {
                    FileUtil.mergeCopy(artifactGroup, subsumer.artifactGroup);
                }
            } catch (IOException e) {
                throw DorriRiaException.newInternalError("Unable to subsume directory", e);
            }

            // Recursion always follows MAIN dependencies, whatever scope the subsumer asked for.
            ModuleDeps deps = (ModuleDeps) elementC.getDependencies(Scope.MAIN);
            for (ModuleDeps.ModuleDep pd : deps.getModuleDeps()) {
                if (pd.subsumed) {
                    // do nothing, since the recursive subsumition takes care of the situation
                    continue;
                }
                ModuleReleaseArtifact d = (ModuleReleaseArtifact) pd.moduleC.getRelease(artifact);
                // The dependency's own exclude is passed down in place of the one received here;
                // the exclude parameter is not read in this method.
                d.subsume(subsumer, subsumerScope, pd.exclude);
            }
        } finally {
            Backtrace.end(elementC.key);
        }

    }

    public String toString() {
        return "ModuleRelease: "+this.elementC+" "+this.scope+" "+this.artifact;
    }
}
