/*
 * Wraps a repository plugin in one of several variants that resolve element metadata: source
 * repositories, release repositories, a placeholder for when there is no plugin, and a machine
 * variant that builds module metadata from machine-options XML. The static create factory picks
 * the variant from the plugin's runtime type. For Project variants, resolveMeta first looks for a
 * completed meta directory under the key's library subdirectory and asks the plugin only when it
 * is absent, with a WorkMarker bracketing each fetch. Source variants cache revision lookups and
 * may redirect a requested revision to the element's last-change revision before fetching.
 */
package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.api.common.IConfiguration;
import dorriria.api.common.IElementKey;
import dorriria.api.common.IVersion;
import dorriria.api.common.Scope;
import dorriria.api.repo.AbstractReleaseRepository;
import dorriria.api.repo.AbstractSourceRepository;
import dorriria.api.repo.IRepository;
import dorriria.api.repo.RepositoryPluginException;
import dorriria.base.DorriRiaException;
import dorriria.base.MetaType;
import dorriria.core.impl.DorriRiaMode;
import dorriria.core.impl.Exclude;
import dorriria.core.impl.KeyE;
import dorriria.core.impl.PersistentMap;
import dorriria.core.impl.Version;
import dorriria.core.util.WorkMarker;
import dorriria.util.CollectionUtil;
import dorriria.util.IOUtil;
import dorriria.util.StringUtil;
import dorriria.xml.CmnXml;
import dorriria.xml.MachineOptionsXml;
import dorriria.xml.ModXml;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the variants; asSource and asBinary downcast after checking, while asSourceSafe casts
 * without a check.
 */
public abstract class RepositoryInstance {
    /**
     * Source-control variant. Head revision is cached once per instance, branch heads per branch
     * name in memory, and branch creation revisions in the library's shared map.
     */
    public static class Source extends Project {
        public final AbstractSourceRepository repo;
        /**
         * Filled lazily by getRevisionOfHead and never refreshed for the life of this instance.
         */
        private String headRevision;
        /**
         * Taken from the library's BRANCH_STARTS, so it is shared with every Source built from the
         * same DorriRia; keys are "uri:branch".
         */
        final PersistentMap branchStarts;
        /**
         * Keyed by branch name only, which suffices because each Source wraps a single repository.
         */
        private Map<String, String> branchHeads = new HashMap<String, String>();

        public Source(DorriRia dorriria, AbstractSourceRepository repo) {
            branchStarts = dorriria.LIBRARY.BRANCH_STARTS;
            this.repo = repo;
        }

        @Override
        public ElementNature determineNatureOfLibraryProject(KeyE key, File dir4version) throws DorriRiaException {
            return ElementNature.source;
        }

        @Override
        public String getUri() {
            return repo.getUri();
        }

        @Override
        public String getUniverse() {
            return "project";
        }

        public AbstractSourceRepository getRepo() {
            return repo;
        }

        public boolean isSource() {
            return true;
        }

        @Override
        public List<KeyE> listElements(Version version) throws RepositoryPluginException {
            List<String> projects = repo.listProjects(version);
            List<KeyE> r = new ArrayList<KeyE>(projects.size());

            for (String project : projects) {
                // project names are "<org>-<name>"
                String[] orgAndName = project.split("-", 2);
                // A name without '-' splits into one part and is skipped; the limit of 2 keeps
                // later dashes in the name, so "acme-foo-bar" gives org "acme" and name "foo-bar".
                if (orgAndName.length != 2)
                    continue;
                r.add(new KeyE(null, getUniverse(), orgAndName[0], orgAndName[1], version));
            }
            return r;
        }

        public AbstractSourceRepository getRepository() {
            return repo;
        }

        public int compareRevisions(String ra, String rb) {
            return repo.compareRevisions(ra, rb);
        }

        public void fetchProject(File projectDir, IElementKey key) throws RepositoryPluginException {
            repo.fetchProject(projectDir, key);
        }

        /**
         * Failures are not cached: when the fetch throws, headRevision stays null and the next
         * call asks the plugin again, as it also does if the plugin returned null.
         */
        public String getRevisionOfHead() throws DorriRiaException {
            if (headRevision == null) {
                try {
                    headRevision = repo.fetchRevisionOfHead();
                } catch (RepositoryPluginException e) {
                    throw DorriRiaException.newRepoIssue(
                            "Could not fetch head revision of '" + repo.getUri() + "'", e);
                }
            }
            return headRevision;
        }

        /**
         * A null answer is stored but reads back as null, so that branch is fetched again on the
         * next call; a thrown error stores nothing.
         */
        public String getRevisionOfBranchHead(IVersion version) throws DorriRiaException {
            String branch = version.getBranch();
            String r = branchHeads.get(branch);
            if (r == null) {
                try {
                    r = repo.fetchRevisionOfBranchHead(version);
                    branchHeads.put(branch, r);
                } catch (RepositoryPluginException e) {
                    throw DorriRiaException.newRepoIssue(
                            "Could not fetch branch head revision of '" + repo.getUri() + "', branch '" + branch + "'", e);
                }
            }
            return r;
        }

        public String getRevisionOfBranchCreation(IVersion version) throws DorriRiaException {
            String branch = version.getBranch();
            // For repository URI U and branch "b" the lookup key is "U:b", so equal branch names
            // in different repositories do not collide in the shared map.
            String lookup = getUri() + ":" + branch;
            String r = branchStarts.get(lookup);
            if (r == null) {
                try {
                    r = repo.fetchRevisionOfBranchCreation(version);
                    // putAndUpdate writes through the shared map, so later Source instances for
                    // the same URI and branch find the value without asking the plugin.
                    branchStarts.putAndUpdate(lookup, r);
                } catch (RepositoryPluginException e) {
                    throw DorriRiaException.newRepoIssue(
                            "Could not fetch branch creation revision of '" + repo.getUri() + "', branch '" + branch + "'", e);
                }
            }
            return r;
        }

        /**
         * The result is the later of the element's last change and the branch's creation revision,
         * so an element last changed before the branch was created reports the branch point
         * instead. Errors from the first fetch are wrapped here; getRevisionOfBranchCreation wraps
         * its own.
         */
        public String fetchRevisionOfLastChange(IElementKey key) throws DorriRiaException {
            try {
                String rA = repo.fetchRevisionOfLastChange(key);
                String rB = getRevisionOfBranchCreation(key.getVersion());
                return maxRevision(rA, rB);
            } catch (RepositoryPluginException e) {
                throw DorriRiaException.newRepoIssue(
                        "Could not fetch latest revision of '" + repo.getUri() + "' " + key, e);
            }
        }

        /**
         * Tag versions are never redirected; any other version may be redirected by resolveMetaDir
         * to its last-change revision.
         */
        public boolean canResolveOtherVersion(IVersion version){
            return !version.isTag();
        }

        @Override
        public String toString() {
            return "" + repo; //NON-NLS
        }

        /**
         * Ordering comes from the plugin's compareRevisions; equal revisions return r1, and two
         * nulls return null.
         */
        public String maxRevision(String r1, String r2) {
            if (r1 == null) {
                return r2;
            }
            if (r2 == null) {
                return r1;
            }
            return repo.compareRevisions(r1, r2) < 0 ? r2 : r1;
        }


    }

    /**
     * Single shared None handed out by create for every null plugin.
     */
    final static None NOREPO = new None();

    /**
     * Non-source plugins are cast to AbstractReleaseRepository without a check, so create expects
     * every plugin to be one of the two kinds.
     */
    public static RepositoryInstance create(DorriRia dorriria, IRepository repo) {
        if (repo == null) {
            return NOREPO;
        }
        if (repo instanceof AbstractSourceRepository) {
            return new Source(dorriria, (AbstractSourceRepository) repo);
        }
        return new Release((AbstractReleaseRepository) repo);
    }


    public abstract String getUri();

    public abstract String getUniverse();

    public abstract boolean isSource();

    public abstract IRepository getRepo();


    public abstract ElementMeta resolveMeta(DorriRia dorriria, KeyE key) throws DorriRiaException;

    /**
     * False for None and Machine, whose getRepo returns null.
     */
    public boolean hasRepo() {
        return getRepo() != null;
    }

    public Source asSource() throws DorriRiaException {
        if (isSource()) {
            return (Source) this;
        }
        throw DorriRiaException.newInternalError("Not a source repository: " + this);
    }

    /**
     * Callers must already know isSource() is true, as getFileFilter does before calling this.
     */
    public Source asSourceSafe() {
        return (Source) this;
    }

    /**
     * Requires a plugin that is not source, which here means Release; None and Machine fail the
     * hasRepo check.
     */
    public Release asBinary() throws DorriRiaException {
        if (hasRepo() && !isSource()) {
            return (Release) this;
        }
        throw DorriRiaException.newInternalError("Not a binary repository: " + this);
    }

    /**
     * Only Source overrides this; elsewhere the result is null rather than an empty list, so
     * callers must check for null.
     */
    public List<KeyE> listElements(Version version) throws RepositoryPluginException {
        return null;
    }

    /**
     * Non-source variants always get the default; a source plugin may supply its own filter and
     * falls back to the default when it returns null.
     */
    public FileFilter getFileFilter() {
        if (!isSource()) {
            return FILEFILTER_DEFAULT;
        }
        FileFilter r = asSourceSafe().getRepo().getFileFilter();
        if (r == null) {
            r = FILEFILTER_DEFAULT;
        }
        return r;
    }

    /**
     * Accepts every file except those named exactly ".svn".
     */
    private static final FileFilter FILEFILTER_DEFAULT = new FileFilter() {
        public boolean accept(File f) {
            return !".svn".equals(f.getName());
        }
    };


    /**
     * Serves modules declared in the machine options instead of a repository; it has no plugin and
     * is not a Project, so it never reads or writes library meta directories.
     */
    public static class Machine extends RepositoryInstance {

        public String getUri() {
            return "machine://";
        }

        public String getUniverse() {
            return "dorriria";
        }

        public boolean isSource() {
            return false;
        }

        public IRepository getRepo() {
            return null;
        }

        /**
         * Picks the first module whose org and name equal the key's, ignoring version and type.
         * Without an options file, the error lists the locations searched; with no matching
         * module, the error embeds the options file's contents.
         */
        public ElementMeta resolveMeta(final DorriRia dorriria, final KeyE key) throws DorriRiaException {
            DorriRia.MachineOptions options = dorriria.getMachineOptions();
            if (options.file == null) {
                throw DorriRiaException.newConfProblem("Could not find machine-options.xml. Looked in "
                        + StringUtil.prefix("\n        ", dorriria.getMachineOptionsLocations())
                );
            }
            for (final MachineOptionsXml.Module m : options.xml.modules) {
                if (m.org.equals(key.org) && m.name.equals(key.name)) {
                    // The in-memory module description carries only artifact names, with empty
                    // repository and using lists.
                    final ModXml.DorririaModule fakeXml = new ModXml.DorririaModule();
                    fakeXml.artifacts = new ArrayList<ModXml.Artifact>();
                    fakeXml.repositories = CollectionUtil.EMPTY_LIST;
                    fakeXml.usings = CollectionUtil.EMPTY_LIST;


                    for (final MachineOptionsXml.Artifact xmlArtifact : m.artifacts) {
                        final ModXml.Artifact fakeArtifact = new ModXml.Artifact();
                        fakeArtifact.name = xmlArtifact.name;
                        fakeXml.artifacts.add(fakeArtifact);
                    }

                    // Describes an external, non-source library module with no meta directory, no
                    // configurations and no main dependencies; check() accepts everything.
                    return new ModuleMeta() {

                        public MetaDir getMetaDir() {
                            return null;
                        }

                        public boolean isSource() {
                            return false;
                        }

                        public boolean isExternal() {
                            return true;
                        }

                        public DorriRiaMode getMode() {
                            return DorriRiaMode.library;
                        }

                        public MetaType getMetaType() {
                            return MetaType.MODULE;
                        }

                        public ElementType getElementType() {
                            return ElementType.module;
                        }

                        public void check() throws DorriRiaException {
                        }

                        public CmnXml.Configuration getConfXml(String name) {
                            return null;
                        }


                        public Iterable<? extends CmnXml.SelectWithSource> getMainDependencies() {
                            return CollectionUtil.EMPTY_LIST;
                        }


                        public ModXml.DorririaModule expectMainXml() {
                            return fakeXml;
                        }

                        // The returned artifact always reports that it exists and ignores delete
                        // and subsume calls; filepart, main and releaseDirectory are not used.
                        public Artifact.Module newModuleRelease(final ModuleC moduleC, final String artifact, String filepart, Scope main, File releaseDirectory) {
                            return new Artifact.Module() {
                                public String getName() {
                                    return artifact;
                                }

                                public File[] getRoots() {
                                    // getArtifactFiles rebuilds its list on every call, so this
                                    // builds it twice: once for the array size and once for the
                                    // contents.
                                    return getArtifactFiles().toArray(new File[getArtifactFiles().size()]);
                                }

                                public ModuleC getElementC() {
                                    return moduleC;
                                }

                                public boolean exists() {
                                    return true;
                                }

                                public void delete() {
                                }


                                public void subsumeDependencies(Scope main) {
                                }

                                public void subsume(ModuleReleaseArtifact moduleReleaseArtifact, Scope scope, Exclude none) {
                                }

                                public Collection<File> getArtifactFiles() {
                                    List<File> artifactFiles = new ArrayList<File>();

                                    // Every XML artifact whose name matches contributes, so
                                    // duplicate declarations add their files together.
                                    for (MachineOptionsXml.Artifact xmlArtifact : m.artifacts) {
                                        if (xmlArtifact.name.equals(artifact)) {
                                            // Entries are not trimmed, so "a.jar, b.jar" yields a
                                            // second path that starts with a space.
                                            for (String s : xmlArtifact.files.split(",")) {
                                                artifactFiles.add(new File(s));
                                            }
                                        }
                                    }

                                    return artifactFiles;
                                }
                            };
                        }

                    };
                }
            }
            throw DorriRiaException.newRepoIssue("No module specified in machine-options.xml '" + key + "'\n Options used: " + options.file + "\n      ------       \n" + IOUtil.fileToStringOrError(options.file));
        }

    }


    /**
     * Variants backed by the local library: metadata sits in a "meta" directory under the key's
     * library subdirectory, and subclasses decide the element nature.
     */
    public static abstract class Project extends RepositoryInstance {

        public abstract ElementNature determineNatureOfLibraryProject(KeyE key, File dir4version) throws DorriRiaException;

        /**
         * Only Source overrides this, so no other Project variant ever redirects a version.
         */
        public boolean canResolveOtherVersion(IVersion version){
              return false;
          }

        /**
         * Does nothing once the marker reports completion. Otherwise the marker is created before
         * the plugin call and removed only after it returns, so when the fetch throws, the marker
         * is left in place.
         */
        public void fetchMeta(KeyE key, File dir4meta) throws DorriRiaException {
            WorkMarker marker = new WorkMarker(dir4meta);
            if (!marker.isComplete()) {
                IRepository repo = getRepo();
                if (repo == null) {
                    throw DorriRiaException.newRepoIssue("Not connected to a repo: " + key);
                }
                marker.create();
                try {
                    repo.fetchMeta(dir4meta, key);
                } catch (RepositoryPluginException e) {
                    throw DorriRiaException.newRepoIssue(
                            "Could not fetch meta for '" + key + "'", e);
                }
                marker.remove();
            }
        }


        /**
         * @param dorriria dorriria
         * @param key    key w/o release
         * @return null or meta dir
         */
        private MetaDir getMetaDir(DorriRia dorriria, KeyE key) throws DorriRiaException {
            File dir4version = key.getSubDirectoryOfLibrary(dorriria.LIBRARY.root);
            // The version directory is recorded as used even when its meta turns out to be
            // missing.
            dorriria.LIBRARY.used.add(dir4version);
            File metaDir = new File(dir4version, "meta");
            WorkMarker marker = new WorkMarker(metaDir);
            // Incomplete meta counts as absent, which makes resolveMetaDir fetch it.
            if (!marker.isComplete()) {
                return null;
            }
            ElementNature nature = determineNatureOfLibraryProject(key, dir4version);
            // The key is stored without its type, so one meta directory serves every element type
            // of that version.
            return new MetaDir(dorriria, metaDir, key.withoutType(), nature, DorriRiaMode.library);
        }

        /**
         * @param dorriria     dorriria
         * @param keyWithType key w/ or w/o rel and/or type
         */
        private MetaDir resolveMetaDir(DorriRia dorriria, KeyE keyWithType) throws DorriRiaException {
            // Dropping the type makes the lookup, any redirect and any fetch use the same typeless
            // key.
            KeyE key = keyWithType.withoutType();
            MetaDir metaDir = getMetaDir(dorriria, key);
            if (metaDir != null) {
                return metaDir;
            }
            File dir4version = key.getSubDirectoryOfLibrary(dorriria.LIBRARY.root);
            File dir4meta = new File(dir4version, "meta");
            IVersion version = key.getVersion();

            if (canResolveOtherVersion(version)) {
                // canResolveOtherVersion is true only on Source, so this cast check cannot fail
                // here.
                Project.Source srepo = asSource();
                File projectDir = new File(dir4version, "project");
                if (projectDir.isFile()) {
                    // projectDir==file => redirect to the revision stored in it
                    String redirectRevision = IOUtil.fileToStringOrError(projectDir);
                    KeyE redirectKey = key.withRevision(redirectRevision);
                    // The redirected meta is not fetched: it must already be complete, otherwise
                    // an internal error is thrown.
                    MetaDir redirectMetaDir = getMetaDir(dorriria, redirectKey);
                    if (redirectMetaDir == null) {
                        throw DorriRiaException.newInternalError("Expected : " + dorriria.formatAsDisplayPath(dir4meta) + "\n" + "Redirected to project revision '" + key + "' -> " + redirectRevision + "'");
                    }
                    return redirectMetaDir;
                }
                String revision = srepo.fetchRevisionOfLastChange(key);
                if (revision != null) {
                    // If the requested revision orders before the element's last change, an Error
                    // is thrown; if after, the lookup recurses with the last-change revision, so
                    // asking for 120 when the element last changed at 100 resolves meta under 100.
                    // Equal or null falls through to fetching the requested key.
                    int cmp = srepo.compareRevisions(version.getRevision(), revision);
                    if (cmp < 0) {
                        throw new Error("Last change revision greater than selected revision: " + version.getRevision() + " " + revision);
                    }
                    if (cmp > 0) {
                        //revision that was asked is not according to last change
                        KeyE redirectKey = key.withRevision(revision);
                        return resolveMetaDir(dorriria, redirectKey);
                    }
                }

            }

            // Fetch into the requested key's meta directory, then read it back; this still yields
            // null if the marker does not report completion.
            fetchMeta(key, dir4meta);
            return getMetaDir(dorriria, key);

        }

        @Override
        public ElementMeta resolveMeta(DorriRia dorriria, KeyE key) throws DorriRiaException {
            MetaDir metaDir = resolveMetaDir(dorriria, key);
            if (metaDir != null) {
                ElementType type = key.type != null ? key.type : metaDir.getPrimaryType();
                metaDir.init(type);
                return metaDir.getElementMeta(type);
            }
            return null;
        }
    }

    /**
     * Stands in when no plugin exists: fetchMeta then fails with "Not connected", so only meta
     * already complete in the library resolves.
     */
    public static class None extends Project {

        public IRepository getRepo() {
            return null;
        }

        public boolean isSource() {
            return false;
        }

        public String getUri() {
            return null;
        }

        public String getUniverse() {
            return "project";
        }

        /**
         * Always throws, since there is no repository to return.
         */
        public IRepository expectRepo(KeyE key) throws DorriRiaException {
            throw DorriRiaException.newConfProblem("Repository cannot be located for element: " + key);
        }

        @Override
        public ElementNature determineNatureOfLibraryProject(KeyE key, File dir4version) throws DorriRiaException {
            // A "project" entry takes precedence when both "project" and "release" exist.
            if (new File(dir4version, "project").exists()) {
                return ElementNature.source;
            }
            if (new File(dir4version, "release").exists()) {
                return ElementNature.binary;
            }
            throw DorriRiaException.newConfProblem("Cannot determine element nature (repository unknown, no project dir, no release dir): " + dir4version);
        }
    }


    /**
     * Wraps a release plugin; every fetch passes its key through check first.
     */
    public static class Release extends Project {
        private final AbstractReleaseRepository repo;

        Release(AbstractReleaseRepository repo) {
            this.repo = repo;
        }

        /**
         * The copy shares the prototype's plugin.
         */
        public Release(Release prototype) {
            this.repo = prototype.repo;
        }

        public String getUri() {
            return repo.getUri();
        }

        @Override
        public String getUniverse() {
            return repo.getUniverse();
        }

        public IRepository getRepo() {
            return repo;
        }

        public boolean isSource() {
            return false;
        }


        public IRepository expectRepo(KeyE key) throws DorriRiaException {
            return repo;
        }


        /**
         * Returns the key unchanged; subclasses may override it to alter the keys passed to the
         * plugin.
         */
        protected IElementKey check(IElementKey key) throws RepositoryPluginException {
            return key;
        }


        /**
         * Overload with the directory first: unlike Project.fetchMeta it uses no WorkMarker and
         * lets plugin exceptions through unwrapped.
         */
        public void fetchMeta(File metaDir, IElementKey key) throws RepositoryPluginException {
            repo.fetchMeta(metaDir, check(key));
        }

        public void fetchModuleRelease(File artifactDir, IElementKey key, IConfiguration conf, String artifact) throws RepositoryPluginException {
            repo.fetchModuleRelease(artifactDir, check(key), conf, artifact);
        }

        public void fetchComponentRelease(File releaseDir, IElementKey key, String releaseFileName) throws RepositoryPluginException {
            repo.fetchComponentRelease(releaseDir, check(key), releaseFileName);
        }



        @Override
        public ElementNature determineNatureOfLibraryProject(KeyE key, File dir4version) throws DorriRiaException {
            // Anything served by a release repository is treated as binary, whatever is on disk.
            return ElementNature.binary;
        }


        @Override
        public String toString() {
            return "" + repo; //NON-NLS
        }

    }


}
