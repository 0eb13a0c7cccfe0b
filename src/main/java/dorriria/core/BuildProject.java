/*
 * Runs and tracks a project built in build mode. It keeps an intermediate directory per
 * configuration under the part's build directory and a work marker tied to the release file.
 * build() is fixed as prep, the subclass's buildRun, then end. Prep creates the marker and end
 * removes it, so a marker left in place records a build that did not finish, and isDirty treats
 * that as dirty. isDirty also rebuilds moving versions whose inputs are newer than the release,
 * while a fixed version is never rebuilt once it has output.
 */
package dorriria.core;

import dorriria.api.common.Scope;
import dorriria.base.DorriRiaException;
import dorriria.core.impl.BuildMode;
import dorriria.core.util.WorkMarker;
import dorriria.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public abstract class BuildProject extends Project {

    private File intermediateDir;
    private WorkMarker buildMarker;

    public BuildProject(ElementC elementC) {
        super(elementC);


        String confDir = getConfiguration().asDirectoryName();
        // Each configuration gets its own subdirectory, named by asDirectoryName, so different
        // configurations of one part do not share intermediates.
        this.intermediateDir =  new File(getPart().getBuildDirectory(), confDir) ;
        this.buildMarker = new WorkMarker(elementC.getReleaseFile());
    }

    public boolean isProjectDirty() {
        return false;
    }

    @Override
    public BuildMode mode() {
        return BuildMode.build;
    }


    public void clean() throws Exception {
        FileUtil.deleteDir(getIntermediateDirectory());
        for (Artifact r : getReleases()) {
            r.delete();
        }
    }

    public boolean isClean() throws DorriRiaException {

        // True only when the intermediate directory is absent and hasReleases is false.
        return !hasIntermediateDirectory() && !hasReleases();
    }


    public abstract long releaseLastModified();


    public boolean isDirty(Scope scope) throws DorriRiaException {

        // do some simple checks. first if we don't have an intermediate directory,
        // then definitely we have never built anything.
        if (isClean()) {
            return false;
        }
        // buildPrep creates this marker and buildEnd removes it.
        if (!buildMarker.isComplete()) {
            return true;
        }

        if (getPart().key.version.isMoving()) {
            long inputDate = elementC.lastModificationOfInput(scope);
            long outputDate = releaseLastModified();
            // Strictly greater, so an input with the same timestamp as the release counts as up to
            // date.
            return inputDate > outputDate;

        } else {
            // and if the version isn't moving, once we have something, we never need to
            // do anything with it again, because it won't change.
            return false;
        }


    }


    public Collection<Artifact> getReleases() {
        return elementC.getReleases().values();
    }


    public File getIntermediateDirectory() {
        return intermediateDir;
    }


    public boolean hasIntermediateDirectory() {
        return intermediateDir.exists();
    }


    /**
     * True only if every release exists; with no releases at all the loop is empty and the result
     * is true.
     */
    public boolean hasReleases() throws DorriRiaException {
        for (Artifact artifact : getReleases()) {
            if (!artifact.exists()) {
                return false;
            }
        }

        return true;
    }


    public void build() throws Exception {
        buildPrep();

        buildRun();

        buildEnd();
    }


    protected void buildPrep() throws IOException {
        // The marker is created before any output is written, so a build that fails at any later
        // point leaves it behind.
        buildMarker.create();
        getIntermediateDirectory().mkdirs();
    }

    public abstract void buildRun() throws Exception;

    protected void buildEnd() throws Exception {
        // copy the meta file into the release directory
        File metaFile = getPart().getMetaMainFile();
        // The meta file is copied only when it is newer than the copy already in the release
        // directory.
        FileUtil.copyToDirIfNewer(metaFile, getPart().getReleaseDirectory());

        if (elementC.element.isWorkspace()) {
            elementC.getPart().addIgnores("build", "release");
        }
        // Reached only after buildRun and the steps above succeed; an exception earlier leaves the
        // marker in place.
        buildMarker.remove();


        DorriRia dorriria = elementC.element.dorriria;
        // Whether intermediates are kept depends on the options and on whether the element is a
        // workspace element.
        if (!dorriria.options.keepIntermediates(elementC.element.isWorkspace())) {
            dorriria.logger.log("Removing intermediate files: " + dorriria.formatAsDisplayPath(getIntermediateDirectory()));
            FileUtil.deleteDir(getIntermediateDirectory());
        }

        // As the last step the release file is stamped with the current time.
        elementC.getReleaseFile().setLastModified(System.currentTimeMillis());
    }


}
