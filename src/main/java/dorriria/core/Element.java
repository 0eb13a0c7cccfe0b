/*
 * Represents one element identified by its KeyE, tying its descriptor (META), project and release
 * directories and its own XML context together. Source elements also get a ProjectHelper, which
 * carries a separate build context. Configuration names are expanded through the descriptor's
 * includes, excludes and aliases into ConfMaps and memoised per name. Each expanded configuration
 * gets one cached ElementC built by the subclass. Setting the repository registers it with both
 * contexts.
 */
package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.base.DorriRiaException;
import dorriria.core.conf.ConfMap;
import dorriria.core.impl.ConfKey;
import dorriria.core.impl.DorriRiaMode;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.KeyE;
import dorriria.core.impl.Version;
import dorriria.util.FileUtil;
import dorriria.util.StringUtil;
import dorriria.xml.CmnXml;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class Element {

	public final DorriRia dorriria;
	public final DorriRiaContextOfXml context;
	private RepositoryInstance repository = null;
	private WorkspaceProject workingCopy = null;
	public final KeyE key;
	public final ElementMeta META;
	public final ElementProject PROJECT;
	public final ElementRelease RELEASE;
	private ProjectHelper projectHelper;
	private WorkspaceElementProject eclipseProject;
	/**
	 * Keyed by the fully expanded configuration, so different selections that expand to the same
	 * set share one ElementC.
	 */
	private Map<ConfKey, ElementC> elementCs = new HashMap<ConfKey, ElementC>();
	
	public Element(DorriRia dorriria, KeyE key, ElementMeta meta, ElementProject project, ElementRelease release, DorriRiaContextOfXml.Type contextType)
			throws DorriRiaException {
		assert key.universe != null;
		this.dorriria = dorriria;
		this.key = key;
		this.META = meta;
		this.PROJECT = project;
		this.RELEASE = release;
		// The context's constructor reads this element's dorriria and META, so both must be
		// assigned above this line.
		this.context =
				new DorriRiaContextOfXml(this, contextType);
		// Only source elements get a ProjectHelper; for the others getProjectHelper returns null
		// and expectProjectHelper throws.
		if (isSource()) {
			projectHelper = newProjectHelper();
		}
	}
	
	public abstract ElementC newCElement(ConfKey subKey, ConfMap configuration);
	public abstract ProjectHelper newProjectHelper() throws DorriRiaException;
	public abstract ElementType getType();

	public DorriRiaMode getMode() {
		return getMETA().getMode();
	}

	/**
	 * XML descriptor
	 */
	public ElementMeta getMETA() {
		return META;
	}

	/**
	 * Eclipse workspace element or git repository checkout.
	 * If not, it is a library in binary-only repository
	 * (but it still can contain source)
	 * FIXME rename to isEclipseFolder xor isBinaryOnly
	 */
	public boolean isWorkspace() {
		return (getMode() == DorriRiaMode.workspace);
	}

	/**
	 * The repository where the element was found.
	 * library (which is already in repository) does not have repository
	 */
	public RepositoryInstance getRepository() {
		return repository;
	}
	/**
	 * Registers the repository under this element's org in the main context and, when a build
	 * context exists, in that one too.
	 */
	public void setRepository(RepositoryInstance repository) {
		this.repository = repository;
		context.addLocalRepository(repository, key.org);
		if (isSourceWithBuild()) {
			getProjectHelper().contextOfBuild.addLocalRepository(repository, key.org);
		}
	}
	/**
	 * The working copy where the element was found
	 */
	public WorkspaceProject getWorkspaceProject() {
		return workingCopy;
	}
	public void setWorkspaceProject(WorkspaceProject workingCopy) {
		this.workingCopy = workingCopy;
	}
	
	// convenience methods

	/**
	 * Convenience method returning e.g. "[project version]"
	 */
	public String getName() {
		return key.fullname();
	}
	
	/**
	 * Convenience method
	 */
	public Version getVersion() {
		return key.version;
	}

	/**
	 * Convenience method.
	 */
	@Override
	public String toString() {
		return "" + key;
	}
	
	/**
	 * Convenience method.
	 * Clean build result
	 */
	public boolean hasBuildDirectory() {
		return RELEASE.buildDir.exists();
	}
	
	/**
	 * Convenience method.
	 * Always returnsSomething.
	 */
	public File getBuildDirectory() {
		return RELEASE.buildDir;
	}
	
	/**
	 * Convenience method.
	 * Deliverables
	 */
	public boolean hasReleaseDirectory() {
		return RELEASE.releaseDir.exists();
	}
	
	/**
	 * Convenience method.
	 * Always returns something.
	 */
	public File getReleaseDirectory() {
		return RELEASE.releaseDir;
	}
	
	/**
	 * Convenience method.
	 * @return is there a project directory? Otherwise PROJECT == null
	 */
	public boolean hasProjectDirectory() {
		return (PROJECT != null);
	}

	/**
	 * @throw NPE if ! hasProjectDirectory()
	 */
	public File getProjectDirectory() {
		return PROJECT.dir;
	}

	/**
	 * Convenience method 
	 */
	public boolean buildIsClean() {
		return !hasBuildDirectory() && !hasReleaseDirectory();
	}

	/**
	 * Convenience method 
	 */
	public void buildClean() {
		FileUtil.deleteDir(getBuildDirectory());
		FileUtil.deleteDir(getReleaseDirectory());
	}

	public ProjectHelper getProjectHelper() {
		return projectHelper;
	}

	public ProjectHelper expectProjectHelper() throws DorriRiaException {
		ProjectHelper r = getProjectHelper();
		if(r == null) {
			throw DorriRiaException.newConfProblem("Build context unavailable: " + key);
		}
		return r;
	}
	/**
	 * Expanded configurations by name, filled lazily by getConfs and never cleared.
	 */
	private final Map<String, ConfMap> confMap = new HashMap<String, ConfMap>();
	/**
	 * Names being expanded right now, in entry order, used to detect include and exclude cycles
	 * and to print the chain.
	 */
	private final Set<String> confNorecur = new LinkedHashSet<String>();
	/**
	 * Expands one name: included configurations first, then the name itself unless it is an alias
	 * or "[default]", then the expansion of each excluded configuration is removed. Example: "b"
	 * including "a" and excluding "c" gives {a, b} minus expand(c). A name with no XML expands to
	 * itself; re-entering a name still in progress throws a Loop problem.
	 */
	private ConfMap getConfs(String conf) throws DorriRiaException {
		if (confNorecur.contains(conf)) {
			throw DorriRiaException
					.newConfProblem("Loop: " + StringUtil.join(",", confNorecur));
		}
		confNorecur.add(conf);
		try {
			ConfMap confs = confMap.get(conf);
			if (confs == null) {
				ConfMap.Builder builder =
						new ConfMap.Builder();
				CmnXml.Configuration cxml = META.getConfXml(conf);
				boolean isDefault = "[default]".equals(conf);
				if (cxml != null) {
					ConfMap inc = DorriRiaUtil.parseConfMap(
							cxml.includes);
					for (String c : inc) {
						builder.addAll(getConfs(c));
					}
					if (!cxml.alias) {
						if (!isDefault) {
							builder.add(conf);
						}
					}
					ConfMap exc = DorriRiaUtil.parseConfMap(cxml.excludes);
					
					for (String c : exc.asCollection()) {
						builder.removeAll(getConfs(c));
					}
				} else {
					if (!isDefault) {
						builder.add(conf);
					}
				}
				confs = builder.build();
				confMap.put(conf, confs);
			}
			return confs;
		} finally {
			// Removed in finally so that a thrown loop leaves no stale entry to break later calls.
			confNorecur.remove(conf);
		}
	}

	/**
	 * Every selection starts from the expansion of "[default]", e.g. selecting {x} yields
	 * expand([default]) plus expand(x); excludes inside one expansion never remove what another
	 * expansion added.
	 */
	private ConfMap actualConfiguration(ConfMap configurationSelected)
			throws DorriRiaException {
		ConfMap.Builder b = new ConfMap.Builder();
		ConfMap defaultConfs = getConfs("[default]");
		b.addAll(defaultConfs);
		for (String c : configurationSelected) {
			b.addAll(getConfs(c));
		}
		return b.build();
	}

	public ElementC getDefault() {
		try {
			return getCPart(ConfKey.DEFAULT);
		} catch (DorriRiaException e) {
			// An DorriRiaException here, e.g. a configuration loop, becomes an unchecked Error.
			throw new Error(e);
		}
	}
	/**
	 * The cache key is the expanded configuration, while a new ElementC receives the selection as
	 * given.
	 */
	public ElementC getCPart(ConfKey confKey) throws DorriRiaException {
		ConfMap configuration = actualConfiguration(confKey.conf);
		ConfKey subKey = new ConfKey(configuration);

		ElementC r = elementCs.get(subKey);
		if(r == null) {
			r = newCElement(subKey, confKey.conf);
			// Stored under r.key.subkey rather than subKey; later lookups hit only when the two
			// are equal.
			elementCs.put(r.key.subkey, r);
		}
		return r;
	}

	/**
	 * One Eclipse project per element: the first call creates it and stores its configuration, and
	 * later calls must pass an ElementC with an equal configuration or an Error is thrown.
	 */
	public WorkspaceElementProject createEclipseProject(ElementC cElement) {
		if(eclipseProject == null) {
			eclipseProject = cElement.newEclipseProject();
			try {
				eclipseProject.storeConfiguration();
			} catch (IOException e) {
				throw new Error("Unable to store configuration", e);
			}
			return eclipseProject;
		}
		if(!cElement.getConfiguration().equals(eclipseProject.getConfiguration())) {
			throw new Error("Attempted to have eclipse project for '" + key + "'with 2 different configurations: "
					+ "\n" + cElement.getConfiguration()
					+ "\n" + eclipseProject.getConfiguration());
		}
		return eclipseProject;
	}
	
	/**
	 * 
	 * @return eclipse project
	 * @throw RuntimeException if null
	 */
	public WorkspaceElementProject expectEclipseProject() {
		if (eclipseProject == null) {
			throw new RuntimeException(
					"No eclipse project for " + key);
		}
		return eclipseProject;
	}

	/**
	 * Checking before casts.
	 * source = component, bundle etc.
	 */
	public boolean isSource() {
		return META.isSource();
	}

	/**
	 * Checking before casts.
	 * source = component, bundle etc.
	 */
	public boolean isSourceWithBuild() {
		// For source elements the constructor has already created the project helper this reads.
		return (META.isSource() && getProjectHelper().contextOfBuild != null);
	}

	/**
	 * Non-workspace elements fail with an Error; a workspace element without a working copy leaves
	 * the patterns unused.
	 */
	public void addIgnores(String ... patterns) {
		if (!isWorkspace()) {
			throw new Error(
					"Tryed to add a ignores to a non-workspace element: " + this);
		}
		WorkspaceProject wc = getWorkspaceProject();
		if (wc == null)
			return;
		wc.workingCopy.addIgnores(patterns);
	}
	
	/**
	 * Workspace elements report the current time; the others use the meta directory's timestamp,
	 * falling back to the project directory's modification time, which needs PROJECT.
	 */
	public Date getLastCommitDate() {
		if (isWorkspace()) {
			return new Date();
		}
		Date r = META.getMetaDir().getTimestamp();
		if (r == null) {
			r = new Date(getProjectDirectory().lastModified());
		}
		return r;
	}

	public String elementName() {
		return key.type.name();
	}
	/**
	 * Singular names; DorriRiaContextOfXml appends "s" for its build labels.
	 */
	public String builderName() {
		if(key.type == ElementType.product) {
			return "assembler";
		}
		return "builder";
	}
	
	public List<File> getMetaFiles() throws DorriRiaException {
		return META.getMetaDir().getMetaFiles(key.type);
	}
	public File getMetaMainFile() throws DorriRiaException {
		return META.getMetaDir().getMetaFile(key.type);
	}
}
