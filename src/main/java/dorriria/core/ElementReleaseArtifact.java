/*
 * Names one released artifact of an element and carries its work marker. Subclasses give the root
 * files, which decide whether the artifact exists and what delete removes.
 */
package dorriria.core;

import dorriria.core.util.WorkMarker;
import dorriria.util.FileUtil;

import java.io.File;

public abstract class ElementReleaseArtifact implements Artifact {

    public final ElementC elementC;
    public final String artifact;
    private final WorkMarker workMarker;

    public ElementReleaseArtifact(ElementC elementC, String artifact, WorkMarker workMarker) {
        this.elementC = elementC;
        this.artifact = artifact;
        this.workMarker = workMarker;
    }

    @Override
    public String getName() {
        return artifact;
    }

    public ElementC getElementC() {
        return this.elementC;
    }

    public abstract File[] getRoots();

    public WorkMarker getWorkMarker() {
        return this.workMarker;
    }

    /**
     * Returns true as soon as any root exists; an empty root array gives false.
     */
    public boolean exists() {
        for (File f : getRoots()) {
            if (f.exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes each root in turn with FileUtil.deleteDir.
     */
    public void delete() {
        for (File f : getRoots()) {
            FileUtil.deleteDir(f);
        }
    }

}
