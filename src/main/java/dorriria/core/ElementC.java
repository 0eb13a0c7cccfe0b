/*
 * Wraps an element together with a configuration sub-key, and the combined key alone decides
 * equality, hashing and printing. Subclasses supply the build and workspace projects, the release
 * file, the release list and the dependencies. This base class builds the map of releases by name
 * and the input modification time once, then reuses them. Release lookups by name all go through
 * getReleases.
 */
package dorriria.core;

import dorriria.api.common.Scope;
import dorriria.base.DorriRiaException;
import dorriria.core.conf.ConfMap;
import dorriria.core.impl.ConfKey;
import dorriria.core.impl.KeyC;
import dorriria.util.FileUtil;
import dorriria.version.DorriRiaVersion;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class ElementC<P extends Element, A extends Artifact> {

    public final KeyC key;
    public final P element;
    /**
     * Kept apart from getConfiguration, which reads the conf of the key's sub-key instead of this
     * selected map.
     */
    public final ConfMap configurationSelected;

    public BuildProject build;

    public BuildProject createBuildProject() {
        this.build = newBuildProject();
        return this.build;
    }

    public WorkspaceElementProject eclipse;

    public WorkspaceElementProject createEclipseProject() {
        this.eclipse = element.createEclipseProject(this);
        return this.eclipse;
    }

    public WorkspaceElementProject getWorkspaceProject() {
        return this.eclipse;
    }

    /**
     * When no project is stored yet, this returns a fresh one without storing it, so each call
     * makes another until createBuildProject runs.
     */
    public BuildProject getOrCreateBuildProject() {
        if (this.build == null) {
            return newBuildProject();
        }
        return this.build;
    }

    public ElementC(P part, ConfKey subKey, ConfMap configurationSelected) {
        this.key = new KeyC(part.key, subKey);
        this.element = part;
        this.configurationSelected = configurationSelected;

        if (part == null)
            throw new NullPointerException("Element null");
    }

    protected boolean is0_7() {
        return this.element.META.expectMainXml().getDorriRiaVersion() == DorriRiaVersion._0_7;
    }

    abstract public WorkspaceElementProject newEclipseProject();

    abstract public BuildProject newBuildProject();

    abstract public File getReleaseFile();

    abstract public List listReleases();

    abstract public ElementDeps getDependencies(Scope scope);

    public ConfKey getSubKey() {
        return key.subkey;
    }

    public P getPart() {
        return element;
    }

    public ConfMap getConfiguration() {
        return key.subkey.conf;
    }

    public ConfMap getConfigurationSelected() {
        return configurationSelected;
    }

    /**
     * A null name picks the first release in listing order. An empty release list or an unknown
     * name raises a configuration problem instead of returning null.
     */
    public A expectRelease(String artifact) throws DorriRiaException {
        if (artifact == null) {
            if (getReleases().size() == 0) {
                throw DorriRiaException.newConfProblem("No default artifact, because there are no released artifacts: " + this);
            }
            artifact = getReleases().keySet().iterator().next();
        }
        A r = getRelease(artifact);
        if (r == null) {
            throw DorriRiaException.newConfProblem("No such released artifact '" + artifact + "': " + this);
        }
        return r;
    }

    public A getRelease(String artifact) {
        return getReleases().get(artifact);
    }

    /**
     * A null array returns the whole cached map. Names without a release are dropped, the result
     * follows the order of the given names, and repeated names give one entry.
     */
    public Map<String, A> getReleases(String... artifacts) {
        if (artifacts == null) {
            return getReleases();
        }
        Map<String, A> result = new LinkedHashMap<String, A>(artifacts.length);
        for (String artifact : artifacts) {
            A r = getRelease(artifact);
            if (r != null) {
                result.put(artifact, r);
            }
        }
        return result;
    }
    private Map<String, A> releases;

    /**
     * Filled once from listReleases and keyed by getName. If two releases share a name, the later
     * one replaces the value but keeps the first one's position. Releases listed after this first
     * call are not seen.
     */
    public Map<String, A> getReleases() {
        if (this.releases == null) {
            List<A> rs = listReleases();
            this.releases = new LinkedHashMap<String, A>(rs.size());
            for (A r : rs) {
                this.releases.put(r.getName(), r);
            }
        }
        return this.releases;
    }

    /**
     * The raw cast relies on every release being an ElementReleaseArtifact. The result is a view
     * over the cached map.
     */
    public Collection<ElementReleaseArtifact> iterateReleases() {
        return ((Collection) getReleases().values());
    }

    private Long lastModificationOfInput;

    /**
     * The first call's scope fixes the cached value for all later calls. For source elements the
     * newest of the dependencies, the meta directory and the project sources wins; for example
     * 100, 250 and 180 give 250.
     */
    public long lastModificationOfInput(Scope scope) throws DorriRiaException {
        if (this.lastModificationOfInput == null) {
            long r = getDependencies(scope).lastModified();

            if (this.element.isSource()) {
                r = Math.max(r, this.element.META.getMetaDir().lastModification());
                r = Math.max(r, this.element.PROJECT.lastModification());
            }
            this.lastModificationOfInput = r;
        }
        return this.lastModificationOfInput;
    }

    /**
     * Not cached: the release file's deep modification time is read again on every call and raises
     * the cached input time if newer.
     */
    public long lastModification(Scope scope) throws DorriRiaException {
        long r = lastModificationOfInput(scope);

        r = Math.max(r, FileUtil.deepLastModified(getReleaseFile()));
        return r;
    }

    @Override
    public int hashCode() {
        return this.key.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Only the key is compared, so instances of different subclasses with equal keys are
        // equal.
        if (!(obj instanceof ElementC)) {
            return false;
        }
        ElementC other = (ElementC) obj;
        return this.key.equals(other.key);
    }

    @Override
    public String toString() {
        return this.key.toString();
    }

    /**
     * The base class is already the compiled form, so it returns itself.
     */
    public ElementC getCompiled() throws DorriRiaException {
        return this;
    }

}
