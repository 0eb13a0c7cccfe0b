/*
 * Central build-session object: it wires together the options, loggers, home directory, workspace
 * chain, on-disk library, repository providers and the root repository context, then acts as the
 * factory for elements and build plans. The constructor must build these in a set order: REPOS,
 * HOME, WORKSPACES and LIBRARY first, then the root context's repositories (machine, built-in and
 * override entries, the derived dorriria ref, and aliases that need their targets already
 * registered), then PLUGINS and the report. Element lookup flows through Library.resolveElement,
 * which caches by KeyE, asks the repository for ElementMeta, lays out version directories under
 * the library root and finally calls newElement to build a Product or Module. Workspace lookups go
 * through WorkspaceSet, which searches a linked chain of workspace directories from the top-most
 * down and caches the projects it finds. Settings come from two JSON property files, loaded once,
 * and can override each repository's type and URL.
 */
package dorriria.core;

import dorriria.api.IEBuild;
import dorriria.api.common.IVersion;
import dorriria.api.log.ILogger;
import dorriria.api.log.ISwitch;
import dorriria.api.repo.AbstractRepositoryProvider;
import dorriria.api.repo.AbstractWorkingCopy;
import dorriria.api.repo.RepositoryPluginException;
import dorriria.base.DorriRiaException;
import dorriria.base.DorriRiaLogger;
import dorriria.base.PathJanitor;
import dorriria.compat.AbstractCompatability;
import dorriria.core.RepositoryInstance.Source;
import dorriria.core.impl.KeyC;
import dorriria.core.impl.KeyE;
import dorriria.core.impl.PersistentMap;
import dorriria.core.impl.Version;
import dorriria.repo.http.HttpRepositoryProvider;
import dorriria.util.Callable;
import dorriria.util.CollectionUtil;
import dorriria.util.FileUtil;
import dorriria.util.IOUtil;
import dorriria.util.JSONUtil;
import dorriria.util.Logger;
import dorriria.util.ObjectUtil;
import dorriria.util.StringUtil;
import dorriria.version.DorriRiaVersion;
import dorriria.xml.MachineOptionsXml;
import dorriria.xml.MachineOptionsXml.DorriRiaMachineOptions;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * 
 * <h3>Orchestration</h3>
 * 
 * <h4>Repository</h4>
 * 
 * A remote source repository or binary enclave, Http servers
 * and working-copies both count as repositories. A repository
 * is a database that converts a {@link KeyE} into an {@link ElementMeta}.
 * 
 * <h4> Resolving a module</h4>
 * 
 * A KeyE is a relatively complete characterization of a module. If the
 * repository in which a elements is to be resolved is known, then the
 * version can be considered to be an incomplete materialized view of
 * that table.
 * 
 * A KeyE is less complete than an {@link ElementMeta}
 *
 */
public class DorriRia 
implements IEBuild, PathJanitor
{
    
    /**
     * Each entry is name|type|uri, and addRepos trims the padding around each field, so the column
     * alignment here is only cosmetic. These entries are registered before
     * options.overrideRepositories, and the aliases made in the constructor refer to maven-public
     * and ivy-roundup by these names.
     */
    static final List<String> BUILT_IN_REPOS = CollectionUtil.newList(
        "public      |http |http://repo.buildhost.example/download/0.7/"
       ,"maven-public|maven|named://maven-public" // built-in alias
       ,"ivy-roundup |ivy  |named://ivy-roundup"
    );
    
    /**
     * The root of the logging tree.
     */
    public static final Logger ROOT_LOGGER = Logger.newRootLogger();


    public final ClassLoader apiClassLoader;
    
    /**
     * Starting context for repository resolution environment.
     */
    public final DorriRiaContextOfRoot context;
    

    /**
     * Abstracts output to screen or whatever.
     */
    public final DorriRiaLogger logger;
    
    /**
     * Logger that only outputs when verbose
     */
    public final DorriRiaLogger logger_verbose;
    
    /**
     * The same Options object the caller passed in, not a copy: the verbose logger's switch reads
     * options.verbosity each time it is asked, so later changes to it take effect.
     */
    public final Options options;
    
    
    /**
     * System plugins providing repository providers and compatibility layers.
     */
    public final SystemPlugins PLUGINS;
    

    /**
     * Root directory which holds settings and configuration information
     * for dorriria when used for this projects. 
     */
    public final Home HOME;
    
    /**
     * Many projects should be handled as a group, this provides
     * an ordered list of directories which are searched (most-recent first)
     * when a submodule is asked for.
     */
    public final WorkspaceSet WORKSPACES;
    
    /**
     * The build library stores resources obtained from upstream
     * repositories or derived from workspaces.
     */
    public final Library LIBRARY;
    
    /**
     * Provider registry, built first in the constructor so that later steps can register
     * repositories against it.
     */
    public final Repos REPOS;

 
    /**
     * Holds the result of the last getMachineOptions call; each call re-reads the files and
     * replaces it.
     */
    private MachineOptions machineOptions;
    


   
    
    /**
     * Resolves elements and their metadata by key, caching the results.
     */
    public class Library
    {
        public final File root;
        public final File meta;
        
        /**
         * Returns null when the library's _version stamp is usable, otherwise the reason to
         * discard it. The major string must match LIBRARY_MAJOR exactly, and the minor may be
         * equal or higher. With LIBRARY_MAJOR 0.8 and LIBRARY_MINOR 6, a stamp of 0.8/7 passes and
         * 0.8/5 yields the minor-version message. A stamp whose JSON cannot be read, or whose
         * major is not a String, or whose minor is absent or not a Long, lands in the catch and
         * yields the invalid-stamp message.
         */
        private String checkValidity()
        {
            if (! versionFile.isFile()) return "_version file missing";
            String versionStr = IOUtil.fileToStringOrError(versionFile);
            try {
                @SuppressWarnings("unchecked")
                Map<String, Object> m = (Map<String, Object>) JSONUtil.readMap(versionStr);
                String major = (String) m.get("major");
                if (!(LIBRARY_MAJOR.equals(major)))
                {
                    return "incompatible library version, expected '"+LIBRARY_MAJOR+"' got '"+major+"'";
                }
                long minor = (Long) m.get("minor");
                if (minor >= LIBRARY_MINOR) {
                    // bin compatible enough
                    return null;
                }
                return "incompatible library minor version, expected '"+LIBRARY_MAJOR+"."+LIBRARY_MINOR+"' got '"+LIBRARY_MAJOR+"."+minor+"'";
            }
            catch (Exception e) {
                return "invalid version stamp on library: "+versionStr;
            }
        }
        
        /**
         * Every version directory or redirect file that resolveElementInner looks at, whether or
         * not it exists yet.
         */
        public final Set<File> used = new HashSet<File>();
        final File versionFile;
        /**
         * Resolved elements by the key they were requested with; a key that was redirected to
         * another revision maps to the same Element as that revision's key.
         */
        private final Map<KeyE,Element> elements = new HashMap<KeyE, Element>();
        /**
         * Metadata cache keyed only by KeyE, so the repository used for the first lookup of a key
         * decides the result for every later lookup of it.
         */
        private final Map<KeyE,ElementMeta> metas = new HashMap<KeyE, ElementMeta>();
        /**
         * Persisted map from a source repository's URI to its last known head revision, read and
         * written by getWorkspaceHeadRevision.
         */
        final PersistentMap WORKSPACE_REVISIONS;
        final PersistentMap BRANCH_STARTS;
        
        /**
         * An existing root with a bad stamp is deleted entirely, so the following isDirectory
         * check sees it missing and recreates it with a fresh stamp. In every case the two
         * persistent maps are then opened inside meta.
         */
        public Library(File root)
        {
            this.root = root;
            this.meta = new File(root, "_meta");
            this.versionFile = new File(meta, "_version");
            if (root.isDirectory()) {
                String invalidBecause = checkValidity();
                if (invalidBecause != null) {
                    logger.warn("Deleting library because: "+invalidBecause);
                    FileUtil.deleteDirOrError(meta);
                    FileUtil.deleteDirOrError(root);
                }
            }
            
            // Reached for a new location or right after the deletion above; the stamp written here
            // is what checkValidity reads on the next start.
            if (! root.isDirectory()) {
                logger.log("Creating library: "+FileUtil.canonicalFile(root));
                FileUtil.mkdirOrError(meta);
                Map<String,Object> m = CollectionUtil.newMap("major",LIBRARY_MAJOR,"minor",LIBRARY_MINOR);
                JSONUtil.writeObjectOrError(versionFile, m);
            }
            
            WORKSPACE_REVISIONS = new PersistentMap(new File(meta, "workspace.revisions"));
            BRANCH_STARTS =       new PersistentMap(new File(meta, "branchstart.revisions"));
        }
        
        /**
         * Asks the repository only on a cache miss. A null answer is stored but still counts as a
         * miss, so the repository is asked again next time.
         */
        public ElementMeta resolveMeta(RepositoryInstance repoContext, KeyE key)
        throws DorriRiaException
        {
            ElementMeta r = metas.get(key);
            if (r == null) {
                r = repoContext.resolveMeta(DorriRia.this, key);
                metas.put(key, r);
            }
            return r;
        }

        /**
         * Memoized entry point for library keys; the asserts reject the workspace and working
         * pseudo-revisions, which are not resolved through the library. The repository is attached
         * after creation, and the element is cached under the key as requested, even when
         * resolution followed a redirect to another revision.
         */
        public Element resolveElement(RepositoryRef repoRef, KeyE key)
        throws DorriRiaException
        {
            assert ! "workspace".equals(key.version.getRevision());
            assert ! "working".equals(key.version.getRevision());
            Element r = elements.get(key);
            if (r == null) {
                r = resolveElementInner(repoRef, key);
                r.setRepository(repoRef.getRepo());
                elements.put(key,r);
            }
            return r;
        }
        
        /**
         * Each key owns a path under the library root. If that path is a plain file, the file
         * holds a revision that replaces the one in the key, and resolution restarts with the
         * rewritten key. Otherwise every element gets a release/ directory there, and source
         * elements also get build/ and project/.
         */
        private Element resolveElementInner(RepositoryRef repoRef, KeyE keyIn)
        throws DorriRiaException
        {
            KeyE key = keyIn;
            File dir4version = key.getSubDirectoryOfLibrary(root);
            used.add(dir4version);
            if (dir4version.isFile()) {
                String revision = IOUtil.fileToStringOrError(dir4version);
                KeyE key2 = key.withRevision(revision);
                return resolveElement(repoRef, key2);
            }
            RepositoryInstance repoContext = repoRef.getRepo();
            ElementMeta meta = resolveMeta(repoContext, key);
            // A key without a type takes its type from the metadata; the element is built with the
            // typed key, while resolveElement still caches it under the untyped one.
            if (key.type == null) {
                key = key.withType(meta.getElementType());
            }
            IVersion version = key.version;
            File releaseDir = new File(dir4version,"release"); 
            if (meta.isSource()) {
                MetaDir metaDir  = meta.getMetaDir();
                File buildDir   = new File(dir4version,"build"); 
                File projectDir = new File(dir4version,"project"); 
                if (! dir4version.exists()) {
                    if (! version.isTag()) {
                        Source srepo = repoContext.asSource();
                        String selectedRevision = key.version.getRevision();
                        String releaseRevision = metaDir.getReleaseRevision(key, repoContext);
                        // Runs only the first time an untagged source version is seen. A negative
                        // compareRevisions(release, selected) moves the key to the release
                        // revision: that revision is written as a redirect file in place of the
                        // version directory, so this lookup and every later lookup of the same key
                        // go through the isFile branch above.
                        int rCs = srepo.compareRevisions(releaseRevision, selectedRevision);
                        if (rCs < 0) {
                            // progress to new revision
                            IOUtil.stringToFileOrError(releaseRevision, dir4version);
                            KeyE key2 = key.withRevision(releaseRevision);
                            return resolveElement(repoRef, key2);
                        }
                    }
                    FileUtil.mkdirOrError(dir4version);
                }
                // True when the metadata directory sits directly inside this version directory.
                // Otherwise a project file here records metaDir.projectRevision (written only if
                // absent), and projectDir is pointed at the project directory beside the
                // metadata's directory instead.
                boolean source_level = metaDir.dir.getParentFile().equals(dir4version);
                if (! source_level) {
                    if (! projectDir.isFile()) {
                        FileUtil.mkdirOrError(dir4version);
                        IOUtil.stringToFileOrError(metaDir.projectRevision,projectDir);
                    }
                    projectDir = new File(metaDir.dir.getParentFile(),"project");
                }
                // Both the source-level case and the redirected case must leave a real version
                // directory and a projectDir that is not a plain file.
                assert dir4version.isDirectory();
                assert !projectDir.isFile();
                return newElement(key, meta, projectDir, releaseDir, buildDir);
            } else {
                // this is a compiled element
                return newElement(key, meta, null, releaseDir, null);
            }
        }

        /**
         * Live view of the cache values, not a copy; it grows as more elements are resolved.
         */
        public Collection<Element> getResolvedElements()
        {
            return elements.values();
        }
    }

    /**
     * Maps repository type names to provider instances and turns a type plus URL into a
     * RepositoryInstance.
     */
    public class Repos
    {
        private final boolean inferWorkingCopies;
        
        
        /**
         * Cache of repository providers keyed by repository type.
         */
        private final Map<String,RepositoryProviderInstance> providers = new HashMap<String, RepositoryProviderInstance>();
        
        
        
        /**
         * The http provider is registered up front, so http repositories need no plugin lookup;
         * every other type comes from PLUGINS on first use.
         */
        public Repos(boolean inferWorkingCopies)
        {
            this.inferWorkingCopies = inferWorkingCopies;
            
            // seeds
            addProviderPlugin("http", new HttpRepositoryProvider());
        }
        
        /**
         * Registering a type again replaces the earlier provider for that type.
         */
        public RepositoryProviderInstance addProviderPlugin(String repoType, AbstractRepositoryProvider provider)
        {
            RepositoryProviderInstance r = new RepositoryProviderInstance(DorriRia.this, provider);
            providers.put(repoType,r);
            return r;
        }
        
        /**
         * Returns the cached provider, or on a miss asks PLUGINS for one and caches it. PLUGINS is
         * assigned late in the DorriRia constructor, so a miss here must not happen before then.
         */
        public RepositoryProviderInstance expectRepoProvider(String repoType)
        throws DorriRiaException
        {
            RepositoryProviderInstance r = providers.get(repoType);
            if (r == null) {
                r = addProviderPlugin(repoType, PLUGINS.useRepoProvider(repoType));
                providers.put(repoType,r);
            }
            return r;
        }

        /**
         * Returns null when inference is off or no marker is found. The svn marker is a .svn
         * directory, while the mockvcs marker is a .mockvcs file; only these two types are
         * recognized.
         */
        public String inferRepositoryType(File dir)
        {
            if (! inferWorkingCopies) return null;
            if (new File(dir,".svn").isDirectory()) return "svn";
            if (new File(dir,".mockvcs").isFile()) return "mockvcs";
            return null;
        }

        /**
         * Plugin failures are rethrown as DorriRiaException, with the URL in the message.
         */
        public RepositoryInstance getRepository(String repositoryType, String repositoryUrl)
        throws DorriRiaException
        {
            RepositoryProviderInstance prov = expectRepoProvider(repositoryType);
            try {
                return prov.getRepository(repositoryUrl);
            }
            catch (RepositoryPluginException e) {
                throw DorriRiaException.wrapPluginException("Could not creat repository '"+repositoryUrl+"'",e);
            }
        }

    }
    
    
    
    
    /**
     * Ordered chain of workspace directories, plus a cache of the projects found in them.
     */
    public class WorkspaceSet
    {
        
        
        
        /**
         * Provides a prioritised list of locations
         * when resolving dependencies
         */
        private final Workspace top;


        /**
         * Every part of every project that is used
         * will have an entry in this list.
         */
        private final Map<String,WorkspaceProject> projects = new HashMap<String, WorkspaceProject>();
        
        
        
        
        /**
         * One link in a singly linked chain: each workspace points to the one created before it,
         * so lookups starting at top walk from the last listed workspace back to the first.
         */
        class Workspace 
        {
            
            
            /**
             * index on the stack 0 being the last
             */
            private final int number;
             
            
            /**
             * The workspace searched after this one, null for the last
             */
            private final Workspace previous;
            
            
            /**
             * Path of the workspace directory
             */
            private final File dir;
            
            /**
             * The first workspace built gets number 0 and each later one its predecessor's number
             * plus one, so top.number + 1 is the workspace count.
             */
            Workspace(Workspace previous, File dir)
            {
                this.previous = previous;
                this.dir = dir;
                if (previous == null) {
                    this.number = 0;
                } else {
                    this.number = previous.number + 1;
                }
            }
            
            /**
             * Rewrites an absolute path as [workspaceN] plus the remainder after the first
             * matching workspace from top down. On a miss it moves on to older workspaces, and it
             * returns the path unchanged if none match. With a single workspace at /w, /w/lib-a/x
             * becomes [workspace]/lib-a/x.
             */
            private String formatAsDisplayPath(String fpath)
            {
                String wpath = dir.getPath();
                // The number is left out when there is only one workspace.
                String n = ""+(getWorkspaceCount() == 1?"":number);
                String name = "[workspace"+n+"]";
                // The separator is appended to both, so a sibling directory whose name extends
                // this one does not match.
                if ((fpath + File.separator).startsWith(wpath + File.separator)) {
                    return name + fpath.substring(wpath.length());
                } else {
                    if (previous == null) return fpath;
                    return previous.formatAsDisplayPath(fpath);
                }
            }
            
            /**
             * Same walk as formatAsDisplayPath, but it returns just the remainder, which starts
             * with the separator (/w/lib-a gives /lib-a), or null outside every workspace. A path
             * equal to a workspace directory gives the empty string.
             */
            private String getPathInWorkspace(String fpath)
            {
                String wpath = dir.getPath();
                if ((fpath + File.separator).startsWith(wpath + File.separator)) {
                    String relpath = fpath.substring(wpath.length());
                    return relpath;
                } else {
                    if (previous == null) return null;
                    return previous.getPathInWorkspace(fpath);
                }
            }
            
            /**
             * Appends matches in search order, top workspace first, so index 0 is the directory
             * with the highest priority.
             */
            private void getCandidateProjectDirs(List<File> r, String projectName)
            {
                File projectDir = new File(dir, projectName);
                if (projectDir.isDirectory()) r.add(projectDir);
                if (previous != null) {
                    previous.getCandidateProjectDirs(r, projectName);
                }                
            }
            
        }
        
        
        
        /**
         * Builds the chain from options.getWorkspaces() in list order, canonicalizing each file,
         * so the last one listed becomes top and is searched first.
         */
        public WorkspaceSet(List<File> workspaces)
        {
            Workspace workspace = null;
            for (File f: options.getWorkspaces()) {
                workspace = new Workspace(workspace, FileUtil.canonicalFile(f));
            }
            this.top = workspace;
        }


        /**
         * Relies on numbering starting at 0 at the first workspace.
         */
        public int getWorkspaceCount()
        {
            return top.number + 1;
        }


        /**
         * Canonicalizes first so that symbolic links and relative segments don't defeat the prefix
         * match.
         */
        public String getPathInWorkspace(File f)
        {
            f = FileUtil.canonicalFile(f);
            String fpath = f.getPath();
            return top.getPathInWorkspace(fpath);
        }
        
        public String formatAsDisplayPath(File f)
        {
            f = FileUtil.canonicalFile(f);
            String fpath = f.getPath();
            return top.formatAsDisplayPath(fpath);
        }

        /**
         * The capacity is the workspace count, the largest possible number of matches.
         */
        public List<File> getCandidateProjectDirs(String projectName)
        {
            List<File> r = new ArrayList<File>(getWorkspaceCount());
            top.getCandidateProjectDirs(r,projectName);
            return r;
        }


        /**
         * Returns a fresh list holding each cached project's module and product where present;
         * names that were looked up but not found are never cached, so they add nothing.
         */
        public Collection<Element> getResolvedElements()
        {
            List<Element> r = new ArrayList<Element>(projects.size());
            for (WorkspaceProject wsp: projects.values())
            {
                if (wsp.hasModule()) r.add(wsp.getModule());
                if (wsp.hasProduct()) r.add(wsp.getProduct());
            }
            return r;
        }


        /**
         * 
         * @param dkey Only the project name and the branch of the
         * dkey are used
         * 
         * @throws DorriRiaException 
         */
        public WorkspaceProject getWorkspaceProject(KeyE dkey)
        throws DorriRiaException
        {
            // Only the name and branch matter. The project is found by the key's default workspace
            // name, then rejected unless the branch of its own key for dkey.type equals dkey's
            // branch, comparing the no-default branch values with ObjectUtil.areEqual.
            WorkspaceProject r = getWorkspaceProject(dkey.getDefaultWorkspaceName());
            if (r == null) return null;
            if (!(ObjectUtil.areEqual(r.getKey(dkey.type).version.getBranchNoDefault(),dkey.version.getBranchNoDefault()))) return null;
            return r;
        }

        /**
         * Get a workspace project, null is no such object exists as directory
         * @throws DorriRiaException 
         */
        public WorkspaceProject getWorkspaceProject(String projectName) 
        throws DorriRiaException
        {
            // Names starting with a dot or containing no hyphen are never treated as projects; for
            // example, lib-core qualifies, but lib and .svn do not.
            if (projectName.startsWith(".")) return null; // hidden file/dir
            if (projectName.indexOf('-') == -1) return null;
            // Only found projects are cached, so a miss rescans the workspace directories on every
            // call.
            WorkspaceProject r = projects.get(projectName);
            if (r == null) {
                List<File> fs = getCandidateProjectDirs(projectName);
                if (fs.size() == 0) return null;
                // The top-most workspace holding the name wins; copies in older workspaces are
                // ignored.
                r = createWorkspaceProject(fs.get(0));
                projects.put(projectName, r);
            }
            return r;
        }
        
        /**
         * Never returns null. With no inferred type, or no working copy from the provider, the
         * result pairs the working copy (possibly null) with RepositoryInstance.NOREPO. When a
         * working copy exists, its repository URI is resolved through the same provider and the
         * result is cast to Source.
         */
        public RepositoryWorkingCopy createWorkspaceWorkingCopy(File dir)
        throws DorriRiaException
        {
            String type = REPOS.inferRepositoryType(dir);
            AbstractWorkingCopy wc = null;
            RepositoryInstance repo = null;
            if (type != null) {
                try {
                    RepositoryProviderInstance prov = REPOS.expectRepoProvider(type);
                    wc = prov.provider.getWorkingCopy(dir);
                    repo = wc == null ? null : (Source) prov.getRepository(wc.getRepository().getUri());
                }
                catch (RepositoryPluginException e) {
                    throw DorriRiaException.wrapPluginException("Could not infer source control for dir '"+formatAsDisplayPath(dir)+"'",e);
                }
            }
            if (repo == null) {
                repo = RepositoryInstance.NOREPO;
            }
            return new RepositoryWorkingCopy(wc, repo);
        }

        private WorkspaceProject createWorkspaceProject(File dir)
        throws DorriRiaException
        {
            return new WorkspaceProject(DorriRia.this, dir, createWorkspaceWorkingCopy(dir));
        }
        
        
        /**
         * Lists the project names sorted through a TreeMap copy; if anything fails, the stack
         * trace text is returned instead, so a failure shows up as text rather than as an
         * exception from toString.
         */
        @Override
        public String toString()
        {
            StringBuilder r = new StringBuilder();
            try {
                @SuppressWarnings("unchecked")
                TreeMap<String,WorkspaceProject> tm = new TreeMap<String, WorkspaceProject>(projects);
                r.append("WorkspaceSet:");
                r.append(StringUtil.prefix("\n    ",tm.keySet()));
                return r.toString();
            }
            catch (Exception e) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                pw.close();
                return sw.toString();
            }
        }

    }
    
    
    /**
     * Resolves paths against the home directory, canonicalizing them.
     */
    public class Home
    {
        private final File homeDir;
        
        Home(File homeDir)
        {
            this.homeDir = homeDir;
        }
        
        public File getFile(String name)
        {
            return FileUtil.canonicalFile(new File(homeDir, name));
        }
        
        /**
         * Relative paths are taken as relative to home; absolute ones are returned unchanged and
         * are not canonicalized.
         */
        public File getPossiblyRelativeFile(File f)
        {
            if (! f.isAbsolute()) {
                return getFile(f.getPath());
            } else {
                return f;
            }
        }
        
        
        /**
         * Created on first request and then kept for the lifetime of this Home.
         */
        private RepositoryWorkingCopy workspaceWorkingCopy;
        /**
         * Get the repository-working-copy for the directory referred to as 
         * $(home).
         * @return never null
         * @throws DorriRiaException 
         */
        public RepositoryWorkingCopy getWorkspaceWorkingCopy()
        throws DorriRiaException
        {
            if (workspaceWorkingCopy == null) {
                workspaceWorkingCopy = WORKSPACES.createWorkspaceWorkingCopy(homeDir);
            }
            return workspaceWorkingCopy;
        }
    }

    /**
     * Queue of actions to perform.
     */
    public final ActionQueue queue = new ActionQueue();
    
    /**
     * Build plans for every element which is inspected.
     */
    public final Map<Object, BuildPlan> buildPlans = new LinkedHashMap<Object, BuildPlan>();

    /**
     * Report of the build resolution
     */
    public final BuildResolutionReport report;
    
    /**
     * Optional build report database
     */
    public final BuildResolutionReport.Database reportDatabase;
    

    /**
     * When false, getWorkspaceHeadRevision answers from the persisted cache if it holds a value,
     * and asks the repository only when it does not.
     */
    public boolean updateUpstream = true;
    
    
    /**
     * Library stamp compatibility: the major must match exactly, and a stored minor of at least
     * LIBRARY_MINOR is accepted; see Library.checkValidity.
     */
    static final String LIBRARY_MAJOR = "0.8";
    static final int LIBRARY_MINOR = 6;
    
    
    /**
     * Merged contents of seed/settings/properties.json and settings/properties.json.
     * 
     */
    private Map props = null;

    
    /**
     * Compatibility layers obtained from PLUGINS, one per version, cached by getCompatability.
     */
    final Map<DorriRiaVersion,AbstractCompatability> compatabilities = new HashMap<DorriRiaVersion, AbstractCompatability>(2);

    
    /**
     * True for verbosity one or two.
     */
    public boolean isVerbose()
    {
        return options.verbosity.isVerbose();
    }
    
    public boolean isDEBUG()
    {
        return options.debug;
    }
    
    /**
     * Mutable settings passed to the constructor; clone() is Object's shallow copy, so the
     * workspaces and overrideRepositories lists are shared between copies.
     */
    public static class Options 
    implements Cloneable
    {
        /**
         * if true then always build
         */
        public boolean noSkipping = false;
        
        public Verbosity verbosity = Verbosity.normal;
        
        public boolean debug = false;
        
        /**
         * A relative path, which File resolves against the process's working directory; by default
         * the single workspace sits one level above it.
         */
        public File home = new File("../_dorriria");
        
        
        /**
         * Workspace directories, top-most last;
         * null is equivalent to a single workspace at home/..
         */
        public List<File> workspaces;

        
        /**
         * Entries of the form name|type|uri, added after the built-in repositories.
         */
        public List<String> overrideRepositories = CollectionUtil.EMPTY_LIST;
        
        public KeepIntermediates keepIntermediates = KeepIntermediates.workspace;
        
        public GenerateBuildReport generateBuildReport = GenerateBuildReport.yes;
        
        /**
         * With always, everything is kept; with workspace, only when the caller says the element
         * comes from a workspace; with never, nothing is. With the default workspace setting,
         * keepIntermediates(true) is true and keepIntermediates(false) is false.
         */
        public boolean keepIntermediates(boolean workspace)
        {
            if (keepIntermediates == KeepIntermediates.always) return true;
            if (keepIntermediates == KeepIntermediates.workspace && workspace) return true;
            return false;
        }
        
        /**
         * A null list stands for a single workspace at home/..; a given list is returned as it is,
         * not copied.
         */
        public List<File> getWorkspaces()
        {
            if (workspaces == null) {
                return CollectionUtil.newList(new File(home,".."));
            } else {
                return workspaces;
            }
        }
        
        /**
         * super.clone cannot fail here because the class implements Cloneable, so the catch only
         * satisfies the checked exception.
         */
        @Override public Object clone()
        {
            try {
                return super.clone();
            }
            catch (CloneNotSupportedException e) {
                throw new Error(e);
            }
        }
    }
    
    /**
     * normal is quiet, one and two are verbose, and only two is very verbose.
     */
    public enum Verbosity
    {
        normal,
        one,
        two;
        public boolean isVerbose()
        {
            return this != Verbosity.normal;
        }
        public boolean isVeryVerbose()
        {
            return this == Verbosity.two;
        }
    }
    
    public enum KeepIntermediates
    {
        never,
        workspace,
        always
    }
    
    public enum GenerateBuildReport
    {
        no,
        yes;
    }
    
    /**
     * Convenience constructor: builds a root logger that honours options.debug, turns working-copy
     * inference on and lets the main constructor create SystemPlugins. It then publishes the
     * verbosity and debug flags as system properties.
     */
    public DorriRia(ClassLoader apiClassLoader, DorriRia.Options options)
    {
        this(apiClassLoader, 
             options, 
             DorriRiaLogger.newRootLogger(options.debug), 
             true,
             null);
        
        System.setProperty("dorriria.verbose", ""+options.verbosity.isVerbose());
        // Set from isVerbose, so it is true for both verbosity one and two.
        System.setProperty("dorriria.verbosity.one", ""+options.verbosity.isVerbose());
        System.setProperty("dorriria.verbosity.two", ""+options.verbosity.isVeryVerbose());
        System.setProperty("dorriria.debug", ""+options.debug);
    }
    
    /**
     * Plugins may be supplied by the caller; with null, the constructor creates SystemPlugins
     * itself after the repositories are registered.
     */
    public DorriRia(
        ClassLoader apiClassLoader, 
        DorriRia.Options options,
        DorriRiaLogger logger,
        boolean inferWorkingCopies,
        SystemPlugins plugins)
    {
        this.apiClassLoader = apiClassLoader;
        this.options = options;
        this.logger = logger;
        // The switch reads options.verbosity on each call rather than capturing it once, so it
        // follows later changes to the same Options object.
        logger_verbose = (DorriRiaLogger) logger.newSubLogger(new ISwitch(){
            @Override public boolean isOn()
            {
                return options.verbosity.isVerbose();
            }
        });
        
        // XXX order is important here
        this.REPOS = new Repos(inferWorkingCopies);
        this.HOME = new Home(options.home);
        // WORKSPACES must exist before anything formats display paths, such as the property-file
        // warnings that addRepos can trigger through getSettingProp.
        this.WORKSPACES = new WorkspaceSet(options.getWorkspaces());
        // Comes after HOME because its root is home/library, and after logger, which the Library
        // constructor uses when it deletes or creates the library.
        this.LIBRARY = new Library(HOME.getFile("library"));
        
        // The root context must exist before any repository is added; the machine repository goes
        // in first.
        this.context = new DorriRiaContextOfRoot(this, "Root");
        this.context.addRepository(new RepositoryRef.NamedRef(context, "machine", new RepositoryInstance.Machine()));

        // Built-in entries are registered first, then the overrides, each with its type and URL
        // open to property overrides.
        addRepos(BUILT_IN_REPOS);
        addRepos(options.overrideRepositories);
        
        // public must already be registered by addRepos. The dorriria ref derives from it, fixes
        // the organisation to dorriria and picks default versions by name: names starting with api
        // get tag 0.8.0, and all others get 0.8.
        RepositoryRef prototype = context.getRepository("public");
        RepositoryRef dorririaRef = new RepositoryRef.DerivedRef(prototype,context,"dorriria") {
            final Version api     = Version.newTag("0.8.0");
            final Version plugins = Version.newTag("0.8");
            @Override public Version getDefaultVersion(String org, String name)
            {
                if (name.startsWith("api")) return api;
                return plugins;
            }
        };
        dorririaRef.setMandatoryOrg("dorriria");
        context.addRepository(dorririaRef);
        context.addLocalRepository(null, null);
        // Alias refs look up their target when they are created, so they must come after addRepos
        // has registered maven-public and ivy-roundup.
        context.addRepository(newAliasRepositoryRef("ibiblio","maven-public"));
        context.addRepository(newAliasRepositoryRef("ivyroundup","ivy-roundup"));
        
        // Assigned only after all repository refs are registered.
        this.PLUGINS = plugins == null ? new SystemPlugins(this) : plugins;
        
        // The report always goes to the logger, verbose or terse according to verbosity. Unless
        // reports are turned off, it is also teed into a Database that is kept in reportDatabase;
        // otherwise reportDatabase is null.
        BuildResolutionReport resolutionReport = newReport(logger, isVerbose());
        if (this.options.generateBuildReport != GenerateBuildReport.no) {
            reportDatabase = new BuildResolutionReport.Database();
            resolutionReport = new BuildResolutionReport.Tee(resolutionReport, reportDatabase);
        } else {
            reportDatabase = null;
        }
        
        this.report = resolutionReport;
    }


    /**
     * Verbose reporting for any verbosity above normal, terse otherwise.
     */
    public static BuildResolutionReport newReport(ILogger logger, boolean verbose)
    {
        if (verbose) {
            return new BuildResolutionReport.Verbose(logger);
        } else {
            return new BuildResolutionReport.Terse(logger);
        }
    }

    /**
     * Returns null when f is not a file; a file that exists but fails to parse throws a
     * configuration problem instead of being skipped.
     */
    private MachineOptions readMachineOptions(File f)
    throws DorriRiaException
    {
        if (f.isFile()) {
            try {
                DorriRiaMachineOptions r = MachineOptionsXml.deserialize(f);
                logger.log("*machine specific options: "+formatAsDisplayPath(f));
                return new MachineOptions(f, r);
            }
            catch (Exception e) {
                throw DorriRiaException.newConfProblem("Unable to read: "+formatAsDisplayPath(f), e);
            }
        } else {
            return null;
        }
    }

    /**
     * If multiple files exist only the first will be read
     */
    public List<File> getMachineOptionsLocations()
    {
        // Searched in this order: home's machine-options.xml, then a versioned file under
        // ~/.dorriria, then the unversioned one there.
        File dotDorriria = new File(System.getProperty("user.home"),".dorriria");
        return CollectionUtil.newList(
            FileUtil.canonicalFile(HOME.getFile("machine-options.xml")),
            new File(dotDorriria, "0.8/machine-options.xml"),
            new File(dotDorriria, "machine-options.xml")
        );
    }
    
    /**
     * Re-reads on every call. It takes the first location holding a file and stops there even if
     * later files exist. If there is none, it falls back to empty options with no file and an
     * empty module list, so the result is never null.
     */
    public MachineOptions getMachineOptions()
    throws DorriRiaException
    {
        List<File> locations = getMachineOptionsLocations();
        for (File f: locations) {
            this.machineOptions = readMachineOptions(f);
            if (this.machineOptions != null) break;
            
        }
        if (this.machineOptions == null) {
            DorriRiaMachineOptions xml = new DorriRiaMachineOptions();
            xml.modules = CollectionUtil.EMPTY_LIST;
            this.machineOptions = new MachineOptions(null, xml);
        }
        return this.machineOptions;
    }

    
    
    /**
     * Pairs the parsed XML with the file it came from.
     */
    public class MachineOptions
    {
        
        /**
         * null if no options file was found
         */
        final File file;
        final DorriRiaMachineOptions xml;
        public MachineOptions(File file, DorriRiaMachineOptions xml)
        {
            this.file = file;
            this.xml = xml;
        }
        
    }

    
    /**
     * Splits each entry into at most three fields, so a URL may itself contain |; fewer than three
     * fields is an Error. The properties repo.type-<name> and repo.url-<name> override the listed
     * type and URL; for example, a settings value for repo.url-public replaces the built-in public
     * URL.
     */
    private void addRepos(List<String> repos)
    {
        for (String value: repos) {
            String[] name_type_url = value.split("\\|", 3);
            if (name_type_url.length != 3) {
                throw new Error("Expected repos to be specified <name>|<type>|<url");
            }
            String name = name_type_url[0].trim();
            String type = getSettingProp("repo.type-"+name, name_type_url[1].trim());
            String url = getSettingProp("repo.url-"+name, name_type_url[2].trim());
            context.addRepository(newLazyRepositoryRef(name, type, url));
        }
    }
    
    /**
     * The universe is release for http repositories and the type name otherwise, for example maven
     * for maven-public. The repository itself is obtained inside run(), from the captured type and
     * uri, so building the ref here does not look it up.
     */
    private RepositoryRef newLazyRepositoryRef(String name, String type, String uri)
    {
        String universe = "http".equals(type)? "release": type;
        return new RepositoryRef.LazyRef(context, name, universe, new Callable<RepositoryInstance, DorriRiaException>(){
            public RepositoryInstance run()
            throws DorriRiaException
            {
                return REPOS.getRepository(type, uri);
            }});
    }


    /**
     * Creates a ref named name, derived from the already registered ref aliasedName.
     */
    private RepositoryRef newAliasRepositoryRef(String name, String aliasedName)
    {
        RepositoryRef prototype = context.getRepository(aliasedName);
        return new RepositoryRef.DerivedRef(prototype,context,name);
    }
    
    
    public void log(String msg)
    {
        logger.log(msg);
    }
    


    public String getPathInWorkspace(File f)
    {
        return WORKSPACES.getPathInWorkspace(f);
    }
    
    public String formatAsDisplayPath(File f)
    {
        return WORKSPACES.formatAsDisplayPath(f);
    }

    
    /**
     * Credentials live under home/credentials, with the path resolved and canonicalized by
     * HOME.getFile.
     */
    public File getCredentialsFile(String path)
    {
        return HOME.getFile("credentials/"+path);
    }
    
    /**
     * A missing file, or one that fails to parse, yields an empty map; a parse failure is logged
     * as a warning with its message and is not thrown.
     */
    private Map readPropFile(File f)
    {
        if (f.exists()) {
            try {
                return JSONUtil.readMap(IOUtil.fileToString(f));
            }
            catch (Exception e) {
                logger.log("[WARNING] Unable to load property file: "+formatAsDisplayPath(f));
                logger.log("" + e.getMessage());
            }
        }
        return CollectionUtil.EMPTY_MAP;
    }
    
    /**
     * Merged once and cached: the seed file is applied first and settings/properties.json second,
     * so a key in both takes the settings value. Later edits to either file are not seen.
     */
    private Map loadProps()
    {
        if (this.props == null) {
            Map m = new HashMap();
            m.putAll(readPropFile(HOME.getFile("seed/settings/properties.json")));
            m.putAll(readPropFile(HOME.getFile("settings/properties.json")));
            this.props = m;
        }
        return this.props;
    }
    
    /**
     * Convenience function, default is returned if there is no prop or the prop is not a string
     */
    public String getSettingProp(String name, String default_)
    {
        String r = getSettingProp(name);
        if (r == null) return default_;
        return r;
    }

    
    /**
     * Loads props on demand; a value that is not a String is logged and treated as absent, which
     * makes the two-argument form fall back to its default.
     */
    public String getSettingProp(String name)
    {
        loadProps();
        Object v = props.get(name);
        try {
            return (String) v;
        }
        catch (ClassCastException e) {
            logger.log("[WARNING] Unexpected value for prop '"+name+"': "+v);
            return null;
        }
    }

    /**
     * One compatibility layer per version, fetched from PLUGINS the first time and then cached.
     */
    public AbstractCompatability getCompatability(DorriRiaVersion v)
    throws DorriRiaException
    {
        AbstractCompatability r = compatabilities.get(v);
        if (r == null) {
            r = PLUGINS.useCompatability(v);
            compatabilities.put(v,r);
        }
        return r;
    }

    
    /**
     * Keyed by the repository URI in the library's persisted map. The repository is asked for its
     * head when nothing is cached or updateUpstream is set, and a changed answer is written back.
     * If the repository call fails, the cached revision is returned, and the failure is rethrown
     * only when there was no cached revision.
     */
    public String getWorkspaceHeadRevision(RepositoryInstance.Source repo)
    throws DorriRiaException
    {
        String lookup = repo.getUri();
        String r = LIBRARY.WORKSPACE_REVISIONS.get(lookup);
        DorriRiaException rpe = null;
        try {
            if (r == null || updateUpstream) {
                String revisionOfHead = repo.getRevisionOfHead();
                if (! revisionOfHead.equals(r)) {
                    LIBRARY.WORKSPACE_REVISIONS.putAndUpdate(lookup, revisionOfHead);
                }
                r = revisionOfHead;
            }
        }
        catch (DorriRiaException e) {
            rpe = e;
            // go with what is in cache (if there is a cache)
        }
        if (r == null) throw rpe;
        return r;
    }
    
    /**
     * Chooses the plan by element type: source products are built, compiled products are fetched
     * as releases, and modules get a ModuleBuildPlan; any other type is an Error.
     */
    public BuildPlan newBuildPlan(ElementC elementC)
    {
        switch (elementC.element.key.type) {
            case product:
                if (elementC.element.isSource()) {
                    return new ProductBuildPlan.BuildSource(this, (ProductC) elementC);
                } else {
                    return new ProductBuildPlan.FetchRelease(this, (ProductC) elementC);
                }
            case module:
                return new ModuleBuildPlan(this, (ModuleC) elementC);
            default:
                throw new Error("!");
        }
    }

    /**
     * One plan per configured key, created on first request; the report is told about the
     * configuration only at that point, and buildPlans keeps insertion order.
     */
    public BuildPlan getBuildPlan(ElementC elementC)
    {
        KeyC key  = elementC.key;
        BuildPlan r = buildPlans.get(key);
        if (r == null) {
            r = newBuildPlan(elementC);
            buildPlans.put(key, r);
            report.configure(key.ekey,elementC.getConfigurationSelected());
        }
        return r;
    }

   
    /**
     * Compiled elements have no project; source elements get the product or module build
     * descriptor from their meta directory, set over projectDir.
     */
    private ElementProject newElementProject(KeyE key, ElementMeta meta, File projectDir)
    throws DorriRiaException
    {
        if (!meta.isSource()) return null;
        switch (key.type) {
            case product:
                return new ProductProject(meta.getMetaDir().PRODUCT_BUILD, projectDir);
            case module:
                return new ModuleProject(meta.getMetaDir().MODULE_BUILD, projectDir);
            default:
                throw new Error("!");
        }
    }
    
    /**
     * Called by Library.resolveElementInner; for compiled elements, projectDir and buildDir are
     * null, and newElementProject returns a null project.
     */
    public Element newElement(KeyE key, ElementMeta meta, File projectDir, File releaseDir, File buildDir)
    throws DorriRiaException
    {
        ElementProject elementProject = newElementProject(key, meta, projectDir);
        return newElementInner(key, meta, elementProject, releaseDir, buildDir);
    }


    /**
     * Products pair with an ElementRelease and modules with a ModuleRelease over the same release
     * and build directories; meta and project are cast to the type-specific classes, so they must
     * match key.type.
     */
    private Element newElementInner(KeyE key, ElementMeta meta, ElementProject elementProject,
            File releaseDir, File buildDir)
    throws DorriRiaException
    {
        switch (key.type) {
            case product:
                return new Product(this, key, (ProductMeta) meta, (ProductProject) elementProject, new ElementRelease(releaseDir, buildDir));
            case module:
                return new Module(this, key, (ModuleMeta) meta, (ModuleProject) elementProject, new ModuleRelease(releaseDir,buildDir));
            default:
                throw new Error("!");
        }
    }
  
}
