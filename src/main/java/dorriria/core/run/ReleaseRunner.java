/*
 * Runs a release from the command line. It selects elements from options and an optional XML
 * options file, resolves each to a configured element, and builds them all as one top plan. It
 * then either zips their source or copies release artifacts to an output library and an output
 * directory. readOptions merges command-line and file options and keeps the parsed file; init1
 * creates a release context over the core context and expands selects into the selected list; go
 * resolves, builds and copies. The steps share state through fields, so they depend on this call
 * order.
 */
package dorriria.core.run;

import dorriria.api.common.ElementType;
import dorriria.api.common.Scope;
import dorriria.api.log.ILogger;
import dorriria.api.repo.RepositoryPluginException;
import dorriria.base.DorriRiaException;
import dorriria.base.MetaType;
import dorriria.base.Task;
import dorriria.core.Artifact;
import dorriria.core.BuildPlan;
import dorriria.core.DorriRia;
import dorriria.core.DorriRiaContext;
import dorriria.core.DorriRiaContextOfRoot;
import dorriria.core.Element;
import dorriria.core.ElementC;
import dorriria.core.ElementReleaseArtifact;
import dorriria.core.Module;
import dorriria.core.ModuleC;
import dorriria.core.ModuleDeps;
import dorriria.core.Product;
import dorriria.core.ProductC;
import dorriria.core.ProductReleaseArtifact;
import dorriria.core.RepositoryInstance;
import dorriria.core.RepositoryRef;
import dorriria.core.RepositoryWorkingCopy;
import dorriria.core.TopBuildPlan;
import dorriria.core.WorkspaceProject;
import dorriria.core.impl.BuildTask;
import dorriria.core.impl.ConfKey;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.Exclude;
import dorriria.core.impl.KeyC;
import dorriria.core.impl.KeyE;
import dorriria.core.impl.Select;
import dorriria.core.impl.Version;
import dorriria.options.DisplayOrder;
import dorriria.options.OptionsBuilder;
import dorriria.options.OptionsUtil;
import dorriria.util.CollectionUtil;
import dorriria.util.FileUtil;
import dorriria.util.StringUtil;
import dorriria.xml.CmnXml;
import dorriria.xml.OptXml;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReleaseRunner extends DorriRiaRunner
{
	@DisplayOrder(
	{"org", "name", 
		"branch", "revision", "tag", "confs",
		"",
		"output-library", "output-directory",
	})
	public static class Options extends DorriRia.Options
	{
		public File optionsFile;

		public ElementType elementType;
		public String org;
		public String name;
		public String artifact;

		public String branch;
		public String revision;
		public String tag;
		public String confs;

		public boolean source;
		
		public File outputLibrary;
		public File outputDirectory;

		// A null setting stays null, meaning no product copy. A relative path is resolved against
		// home; for example, out with home /w/_dorriria gives /w/_dorriria/out.
		public File getOutputDirectory()
		{
			File r = outputDirectory;
			if (r==null)
				return null;
			if (!r.isAbsolute())
				r = new File(home, outputDirectory.getPath());
			return r;
		}

		// Same resolution as the output directory; null means nothing is released to a library.
		public File getOutputLibrary()
		{
			File r = outputLibrary;
			if (r==null)
				return null;
			if (!r.isAbsolute())
				r = new File(home, outputLibrary.getPath());
			return r;
		}

		boolean hasTag()
		{
			// A tag counts as set only when it is non-empty.
			return !StringUtil.isEmptyString(this.tag);
		}
	}
	
	/**
	 * getOptions hands this same object to the base class, so the casts in readOptions and
	 * formatOptionValues see the instance the options builder fills.
	 */
	private final Options options = new Options();
	
	private DorriRiaContext releaseContext;

	/**
	 * Filled by addKeys during init1 in select order, with one entry per leaf select or per
	 * project listed for a * name.
	 */
	private List<Select> selected = new ArrayList<Select>();
	/**
	 * Created in go. It holds only the selects that resolved, in select order, and the copy steps
	 * read it afterwards.
	 */
	private Map<Select, ElementC> selectedElementCs;
	private OptXml.DorriRiaReleaseOptions fileOptions;

	@Override
	protected DorriRia.Options getOptions()
	{
		return options;
	}

	@Override
	protected void readOptions(OptionsBuilder optionsBuilder, String[] args)
	{
		// Command-line values are merged first, then the options file's values. Problems are added
		// as builder errors rather than thrown, so verify reports them together. The parsed file
		// is kept in fileOptions for init1.
		Options options = (Options) optionsBuilder.getOptionsObj();
		Map<String, String> optionsMap = OptionsUtil.read(args);
		
		optionsBuilder.merge(optionsMap);

		if (options.optionsFile!=null)
		{
			try
			{
				fileOptions = OptXml.deserialize(options.optionsFile);
				optionsBuilder.merge(fileOptions.options);
			}
			catch(Exception e)
			{
				optionsBuilder.addError("Could not read options file: "+e.getMessage());
			}
		}
		
		// Checked after both merges, so home is validated whichever source set it.
		if (!options.home.exists())
			optionsBuilder.addError("_dorriria directory does not exist: "+options.home);
	}

	@Override
	protected void formatOptionValues(OptionsBuilder optionsBuilder)
	{
		final Options options = (Options) optionsBuilder.getOptionsObj();
		final Set<String> set = optionsBuilder.getSetOptions();
		System.err.println("////////////////////////////////////////////////////////////");
		// Only values worth showing are printed. The three boolean flags appear only when true,
		// home appears only on a debug run, and any other option appears only if it was explicitly
		// set.
		System.err.println(OptionsUtil.formatOptionValues(options, new CollectionUtil.Filter<String>()
		{
			@Override
			public boolean accept(String f)
			{
				Object v = OptionsUtil.getValue(options, f);
				if ("no-skipping".equals(f) || "verbose".equals(f) || "debug".equals(f))
				{
					return v==Boolean.TRUE;
				}
				// The home directory is only shown on a debug run.
				if ("home".equals(f))
					return options.debug;
				return set.contains(f);
			}
		})
		);
		System.err.println("////////////////////////////////////////////////////////////");
		System.err.println("");
	}

	@Override
	protected void init1() throws DorriRiaException
	{
		// The context must exist before interpretFileOptions, because that step registers
		// repositories in it and looks them up.
		releaseContext = new DorriRiaContextOfRoot(getDorriRia(), "Release Context");		
		releaseContext.addParents(getDorriRia().context);		
		interpretFileOptions(fileOptions);		
	}	
	
	private void addRepos(List<CmnXml.Repository> repos) throws DorriRiaException
	{
		// Called only when an options file was read. The workspace working copy's repository is
		// registered as workspace before the file's own repositories.
		releaseContext.addNamedRepository("workspace", getDorriRia().HOME.getWorkspaceWorkingCopy().getRepository(), null);
		for (CmnXml.Repository r: repos)
			releaseContext.addRepository(r);
	}

	private OptXml.Select getSelect(Options options) throws DorriRiaException
	{
		// The command-line fields form the root prototype that every file select is merged onto.
		OptXml.Select r =  new OptXml.Select();
		r.elementType = options.elementType;
		r.org = options.org;
		r.name = options.name;
		
		r.artifact = options.artifact;

		r.tag = options.tag;
		r.branch = options.branch;
		r.revision = options.revision;
		
		r.confs = options.confs;
		
		return r;
	}
	
	private void addKeys(OptXml.Select select, OptXml.Select prototype) throws DorriRiaException
	{
		// The select's values are combined with the inherited prototype through clone. A * name
		// lists every element of the repository named by source at the derived version, which
		// defaults to trunk head. Each listed element becomes one select that shares the confs and
		// artifact. The sub-selects of a * select are not visited.
		OptXml.Select prototype2 = prototype.clone(select);
		if ("*".equals(prototype2.name))
		{
			Version version = DorriRiaUtil.asVersion(prototype2, Version.TRUNK_HEAD);
			RepositoryRef repo = releaseContext.lookupRepository(prototype2.source);
			try
			{
				log("////////////////////////////////////////////////////////////");
				log("//// List all projects for "+version+":-");
				List<KeyE> keys = repo.getRepo().listElements(version);
				for (KeyE ekey : keys)
				{
					KeyC cekey = new KeyC(ekey, new ConfKey(prototype2.confs));
					log("////     "+cekey);
					selected.add(new Select(prototype2.source, cekey, prototype2.artifact));
				}
				log("//// Total "+keys.size());
				log("////////////////////////////////////////////////////////////");				
			}
			catch (RepositoryPluginException e)
			{
				// A repository plugin failure is rethrown as a repository issue that names the
				// version.
				throw DorriRiaException.newRepoIssue("Unable to fetch project list for "+version, e);
			}
		}
		else
		{
			addKeys(select.subSelects, prototype2);
		}
	}

	private void addKeys(List<OptXml.Select> selects, OptXml.Select prototype) throws DorriRiaException
	{
		// Only a leaf select with no sub-selects and a name yields a single element key; nested
		// selects recurse with the merged prototype.
		if (selects.size()!=0)
		{
			for (OptXml.Select selDef: selects)
			{
				addKeys(selDef, prototype);
			}
		}
		else if (prototype.name!=null)
		{
			Version version = DorriRiaUtil.asVersion(prototype, Version.TRUNK_HEAD);
			// Leaf keys always use the type project, and the version falls back to trunk head when
			// the select sets none.
			KeyE ekey = new KeyE(prototype.elementType, "project", prototype.org, prototype.name, version);
			KeyC cekey = new KeyC(ekey, new ConfKey(prototype.confs));
			selected.add(new Select(prototype.source, cekey, prototype.artifact));
		}
	}

	private void interpretFileOptions(OptXml.DorriRiaReleaseOptions fileOptions) throws DorriRiaException
	{
		// Without an options file, only the command-line prototype is used with an empty list. For
		// example, org x and name y give one select, while no name gives none and the run fails
		// below.
		List<OptXml.Select> selects = CollectionUtil.EMPTY_LIST;
		if (fileOptions!=null)
		{
			addRepos(fileOptions.repositories);
			selects = fileOptions.selects;
		}
		addKeys(selects, getSelect(options));
		if (selected.size()==0)
		{
			throw DorriRiaException.newBadRequest("No element selected - set org,name ... etc. or  <select/> in options file "); 
		}
	}
	
	@Override
	public void go() throws Exception
	{
		// The workspace working copy's source repository is added as a local repository; useRepo
		// gives null when the copy is not linked to a source repository.
		releaseContext.addLocalRepository(useRepo(getLogger(), getDorriRia().HOME.getWorkspaceWorkingCopy(), "_dorriria"), null);
		
		selectedElementCs = new LinkedHashMap<Select, ElementC>(selected.size());
		
		Task.start("Resolve Top", "");
		try
		{
			for (Select select: selected)
			{
				try
				{
					selectedElementCs.put(select, resolveTop(select));
				}
				catch(Exception e)
				{
					// A select that fails to resolve is logged as a warning and skipped, so the
					// others still build. Only an empty result is fatal.
					getLogger().warn("Could not resolve "+select, e);
				}
			}
		}
		finally
		{
			Task.end("");
		}
		
		if (selectedElementCs.size()==0)
		{
			throw DorriRiaException.newBadRequest("Did not successfully select a single repository");
		}
		
		// All resolved elements go into one top plan. Its task, and the copy step after it, depend
		// on the source option.
		BuildPlan plan = new TopBuildPlan(getDorriRia(), selectedElementCs.values());
		if (options.source)
			this.go(plan, BuildTask.release_source);
		else
		this.go(plan, BuildTask.build_release);
		
		if (options.source)
		{
			for (Select s:selected)
			{
				// sourceReleaseName requires exactly one select, so a source release with several
				// selects stops there with an Error.
				copySource(s.key.ekey);
			}
		}
		else
		{
			copyReleases();
		}
	}
	
	private Element resolveTop(String source, KeyE key) throws Exception
	{	
		// An explicit source names a repository in the release context; otherwise one is guessed
		// from the workspace.
		RepositoryRef repoRef;
		if (source==null)
			repoRef = guessInitialSourceRepository(key);
		else
			repoRef = releaseContext.lookupRepository(source);

		// An empty org is filled from the repository's expected org.
		if (StringUtil.isEmptyString(key.org) && repoRef!=null)
			key = key.withOrg(repoRef.expectOrg(null));
		
		Version v = key.version; 
			
		// A head version is pinned to the workspace head revision of the source repository, so the
		// resolved key names a concrete revision on the same branch.
		if (v.isHead())
		{
			RepositoryInstance.Source srepo = repoRef.expectSourceRepo();
			String revision = getDorriRia().getWorkspaceHeadRevision(srepo);
			log("");
			log("head -> "+revision);
			log("");
			v = Version.newRevision(v.getBranch(), revision);
			key = key.withVersion(v);
		}
		return getDorriRia().LIBRARY.resolveElement(repoRef, key);
	}
	
	private ElementC resolveTop(Select select) throws Exception
	{
		Element el = resolveTop(select.source, select.key.ekey);
		ConfKey subKey = select.key.subkey;
		// The select's configuration key picks the configured part of the resolved element.
		return el.getCPart(subKey);
	}
	
	private RepositoryInstance.Source useRepo(ILogger logger, RepositoryWorkingCopy wc, String path) throws DorriRiaException
	{
		// Gives a source repository only when a working copy exists and its repository is a source
		// one. Otherwise it logs and returns null, and the same message is logged when there is no
		// working copy at all.
		RepositoryInstance r = null;
		if (wc!=null)
		{
			r = wc.getRepository();
			if (r.isSource())
			{
				logger.log("... using location [workspace]/"+path+" to locate repository");
				logger.log("Repository: "+r);
				return r.asSourceSafe(); // Safe because we just checked
			}
		}
		logger.log("[workspace]/"+path+" exists, but not linked to a repository");
		return null;
	}
	
	/**
	 * Keyed by repository URI, so elements from the same working-copy repository share one named
	 * repository in the release context instead of registering it again.
	 */
	private Map<String, RepositoryRef> projectRepos = new HashMap<String, RepositoryRef>();

	private RepositoryRef guessInitialSourceRepository(KeyE key) throws Exception
	{
		ILogger logger = getLogger().newSubLogger("Guess initial repository");
		logger.log("No repository supplied, attempting to guess repository");
		logger.log("");
		// A workspace project named after the key must be linked to a source repository, or the
		// run fails with a configuration problem. A key with no workspace project falls back to
		// the repository named local.
		WorkspaceProject wsp = getDorriRia().WORKSPACES.getWorkspaceProject(key.getDefaultWorkspaceName());
		if (wsp!=null)
		{
			RepositoryInstance.Source r = useRepo(logger, wsp.workingCopy, wsp.dir.getName());
			if (r==null)
				throw DorriRiaException.newConfProblem("No repository to guess for "+key+": [workspace]/"+wsp.dir.getName()+" is not linked to a source repository");
			String uri = r.getUri();
			
			RepositoryRef ref = projectRepos.get(uri);
			if (ref==null)
			{
				ref = releaseContext.addNamedRepository(uri, r, null);
				projectRepos.put(uri, ref);
			}
			return ref;
		}
		logger.log("... "+key+" not in workspace");
		return releaseContext.getRepository("local");
	}
	
	private String sourceReleaseName()
	{
		if (selected.size()!=1)
		{
			throw new Error("Multiple released elements for source release not supported");
		}		
		Element element = selectedElementCs.get(selected.get(0)).element;
		// Products use their own source release file name; any other element uses its full name
		// and version.
		if (element instanceof Product)
		{
			Product p = (Product) element;
			return p.releaseSourceFileName();
		}
		else
		{
			return element.key.fullnameAndVersion();
		}
	}

	void copySource(KeyE key) throws Exception
	{
		String sourceReleaseName = sourceReleaseName();		
		File outputDir = options.getOutputDirectory();
		
		// The source archive is built from library meta and source, not from workspace copies, and
		// is written to the output directory.
		releaseSource(outputDir, sourceReleaseName, false);
	}
	
	private void doCopy(File f, final File toDir) throws IOException
	{
		log("  <-"+getDorriRia().formatAsDisplayPath(f));
		FileUtil.copyToDir(f, toDir);
	}
	
	/**
	 * Lays out the element's universe subdirectory of the library. Every file of its release
	 * directory goes to release. The main meta file and the generated upstream revisions go to
	 * meta, and modules also add their build-plugin meta file.
	 */
	private void copyToReleaseLib(File releaseLib, ElementC builtElementC) throws Exception
	{
		Element builtPart = builtElementC.element;
		File builtMeta = builtPart.getMetaMainFile();

		File builtPlugin = null;
		if (builtPart instanceof Module)
		{
			builtPlugin = builtPart.META.getMetaDir().getFile(MetaType.BUILD_PLUGIN);
		}
		
		File releasePartDir = builtPart.key.getSubDirectoryOfUniverse(releaseLib);

		File releaseReleaseDir = new File(releasePartDir, "release");
		File releaseMetaDir = new File(releasePartDir, "meta");
		releaseReleaseDir.mkdirs();
		releaseMetaDir.mkdirs();
		
		for (File f:builtPart.getReleaseDirectory().listFiles())
		{
			doCopy(f, releaseReleaseDir);
		}
		
		doCopy(builtMeta, releaseMetaDir);
		builtPart.context.UPSTREAM_REVISIONS.generateWithLocals(releaseMetaDir);
		if (builtPlugin!=null)
		{
			doCopy(builtPlugin, releaseMetaDir);
		}
	}
	
	/**
	 * Library release and product copying are independent, and each runs only when its output
	 * option is set.
	 */
	void copyReleases() throws Exception
	{
		{
			File releaseLib = options.getOutputLibrary();
			if (releaseLib!=null)
			{
				log("");
				log("Releasing to library: "+getDorriRia().formatAsDisplayPath(releaseLib));
				
				ModuleDeps.RecurseRule recurseRule = new ModuleDeps.RecurseRule()
				{
					@Override
					public boolean ignore(ModuleDeps.ModuleDep md)
					{
						// Dependencies marked subsumed are not followed during the deep gather.
						return md.subsumed;
					}
				};
				
				ModuleDeps.GathererOfReleases gatherer = new ModuleDeps.GathererOfReleases();
				gatherer.setContinueRule(recurseRule);
				
				for (ElementC elementC: this.selectedElementCs.values())
				{
					if (elementC.element instanceof Module)
					{
						Module module = (Module) elementC.element;
						ModuleDeps deps =(ModuleDeps) elementC.getDependencies(Scope.MAIN);
						// Plugins leave out their API dependencies
						Exclude exclude = module.isPlugin() ? ModuleC.NOAPI : Exclude.NONE;
						deps.doDeepGather(gatherer, recurseRule, exclude);
					}
	
					Collection<ElementReleaseArtifact> ers = elementC.iterateReleases();
					for (ElementReleaseArtifact er:ers)
						gatherer.releases.add(er);
				}
				
				// Several artifacts can belong to one element; the set makes each element be
				// copied once.
				Set<ElementC> elementCs = new HashSet<ElementC>();
				for (Artifact r: gatherer.releases)
				{
					elementCs.add(r.getElementC());
				}
				
				for (ElementC elementC:elementCs)
				{
					// External (machine) elements stay on the machine: they have no meta to release.
					if (!elementC.element.META.isExternal())
						copyToReleaseLib(releaseLib, elementC);
				}
			}
		}

		{
			File releaseDir = options.getOutputDirectory();
			if (releaseDir!=null)
			{
				releaseDir.mkdirs();				
				log("");
				log("Copying released products to "+getDorriRia().formatAsDisplayPath(releaseDir));			
				for (Select select: selected)
				{
					ElementC elementC = selectedElementCs.get(select);
					// Only product selects that resolved copy anything; their artifact files land
					// flat in the output directory.
					if (elementC instanceof ProductC)
					{
						
						Collection<ProductReleaseArtifact> prs = elementC.iterateReleases();
						for (ProductReleaseArtifact release: prs)
						{
							doCopy(release.artifactFile, releaseDir);
						}
					}
				}
			}
		}		
	}

	@Override
	public String getKey()
	{
		// The key under which this runner is selected.
		return "release";
	}
}
