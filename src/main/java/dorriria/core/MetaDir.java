/*
 * Locates and parses the meta files of one element directory and exposes them as module and
 * product metadata. The constructor probes for each meta file and creates a Module, a Product and
 * their build metas only where a file is found, and it requires at least one of module or product.
 * Parsed XML roots are cached in metas by getXml. So init must run before expectMainXml or
 * getXmlAlreadyParsed, which read only that cache. Release revisions are computed by walking
 * local, untagged dependencies through the library, taking the highest revision, and are cached
 * per type and revision.
 */
package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.api.common.Scope;
import dorriria.base.Backtrace;
import dorriria.base.DorriRiaException;
import dorriria.base.MetaType;
import dorriria.compat.AbstractCompatability;
import dorriria.core.conf.ConfMap;
import dorriria.core.impl.DorriRiaMode;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.KeyE;
import dorriria.core.impl.Version;
import dorriria.core.util.NameTemplate;
import dorriria.util.CollectionUtil;
import dorriria.util.FileUtil;
import dorriria.version.DorriRiaVersion;
import dorriria.xml.CmnXml;
import dorriria.xml.ModXml;
import dorriria.xml.PrdXml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

/**
 * DorriRia reads information about every element from its meta directory.
 *
 */
public class MetaDir {

	public final DorriRia dorriria;
	public final File dir;
	public final KeyE key;
	public final String projectRevision;
	public final ElementNature nature; 
	public final DorriRiaMode mode;

	/**
	 * Cache of parsed roots per meta type. A null result for an absent file is stored too, so
	 * containsKey rather than the value marks a type as already read.
	 */
	private final Map<MetaType, CmnXml.DorriRiaRoot> metas = new HashMap<>(3);

	/**
	 * Each of these four is null when getFile found no file for it; callers must check before use.
	 */
	public final MetaDir.Module MODULE;
	public final ModuleBuildMeta MODULE_BUILD;
	public final MetaDir.Product PRODUCT;
	public final ProductBuildMeta PRODUCT_BUILD;

	/* internal */ final Map<String, String> releaseRevisions = new HashMap<>();

	/**
	 * Result of lastModification, null until its first call and never reset afterwards.
	 */
	private Long lastModified = null;

	/**
	 * The key must carry no element type, which is asserted. Its revision becomes projectRevision,
	 * the lower bound for every release revision computed here.
	 */
	public MetaDir(DorriRia dorriria, File dir, KeyE key, ElementNature nature, DorriRiaMode mode) throws DorriRiaException{

		this.dorriria = dorriria;
		this.dir = dir;
		assert key.type==null;
		this.key = key;
		this.projectRevision = key.version.getRevision();
		this.nature = nature;
		this.mode = mode;

		File	moduleMeta			= getFile(MetaType.MODULE);
		File	moduleBuildMeta		= getFile(MetaType.MODULE_BUILD);
		File	productMeta			= getFile(MetaType.PRODUCT);
		File	productBuildMeta	= getFile(MetaType.PRODUCT_ASSEMBLY);

		// Whether each meta object is created depends only on whether its file exists; nothing is
		// parsed until init.
		this.MODULE         = moduleMeta       	== null ? null : new Module();
		this.PRODUCT        = productMeta        == null ? null : new Product();
		this.MODULE_BUILD 	= moduleBuildMeta	== null ? null : new ModuleBuildMeta(this);
		this.PRODUCT_BUILD  = productBuildMeta	== null ? null : new ProductBuildMeta(this);

		// A directory holding only build metas, with neither module nor product file, is rejected
		// here.
		if (this.MODULE == null && this.PRODUCT == null) {
			throw DorriRiaException.newConfProblem("Neither module, nor product: "+FileUtil.canonicalFile(dir).getPath());
		}
		
	}


	/**
	 * Product wins when both metas exist. Null is returned only when both are absent, which the
	 * constructor already rules out.
	 */
	public ElementType getPrimaryType() {
		
		if (this.PRODUCT != null) {
			return ElementType.product;
		}
		
		if (this.MODULE != null) {
			return ElementType.module;
		}
		
		return null;
		
	}
	
	/**
	 * Maps module to product and product to module; any other ElementType value ends in an Error.
	 */
	private ElementType other(ElementType type) {
		
		switch (type) {
		case module:
			return ElementType.product;
		case product:
			return ElementType.module;
		}
		
		throw new Error("!");
		
	}
	
	public Element getElementMeta(ElementType type) {
		
		switch (type) {
		case module:
			return this.MODULE;
		case product:
			return this.PRODUCT;
		}
		
		throw new Error("!");
		
	}

	public ElementBuildMeta getElementBuildMeta(ElementType type) {
		
		switch (type) {
		case module:
			return this.MODULE_BUILD;
		case product:
			return this.PRODUCT_BUILD;
		}
		
		throw new Error("!");
		
	}
	
	/**
	 * A null type selects the primary type. The meta of the chosen type must exist, because its
	 * init is called without a null check. Failures in the chosen type's meta or build meta
	 * propagate. Failures in the opposite type's files are only logged as warnings, so a broken
	 * secondary file does not stop loading.
	 */
	public void init(ElementType type) throws DorriRiaException {
		
		if (type == null) {
			type = this.getPrimaryType();
		}
		
		this.getElementMeta(type).init();
		
		ElementBuildMeta buildMeta = this.getElementBuildMeta(type);
		if (buildMeta != null) {
			buildMeta.init();
		}
		
		try {
			
			Element other = this.getElementMeta(other(type));
			if (other != null) {
				other.init();
			}
			
			ElementBuildMeta otherBuildMeta = this.getElementBuildMeta(other(type));
			if (otherBuildMeta != null) {
				otherBuildMeta.init();
			}
			
		} catch (DorriRiaException e) {
			dorriria.logger.warn("Unable to parse meta of "+type, e);
		}
		
	}

	public boolean hasFile(MetaType type) throws DorriRiaException {
		return getFile(type)!=null;
	}

	/**
	 * Lookup order: a subdirectory named after the latest DorriRia version string, then the type's
	 * plain name in dir, then its alternative name. The first regular file found wins; the result
	 * is null if none is found.
	 */
	public File getFile(MetaType type) throws DorriRiaException {
		
		/*
		 * First priority: Current DorriRia version
		 */
		
		File r;
		{
			r = new File(dir, DorriRiaVersion.getLatest().string+"/"+type.name);
			if (r.isFile()) {
				return r;
			}
		}
		
		/*
		 * Second priority: normal file
		 */
		
		r = new File(dir, type.name);
		if (r.isFile())return r;
		
		/*
		 * Alternative file names
		 */
		
		{
			String name = type.getAlternativeName();
			if (name != null) {
				
				r = new File(dir, name);
				if (r.isFile())return r;
				
			}
		}
		
		return null;

	}

	public File expectFile(MetaType type) throws DorriRiaException {
		
		File r = getFile(type);
		
		if (r==null)throw DorriRiaException.newInternalError("Expected file: "+r);
		
		return r;
		
	}
	
	/**
	 * The file name is the meta type's file name with FileUtil.removeSuffix applied and
	 * ".revisions" appended. A null type uses "?" as the base name. The returned file need not
	 * exist.
	 */
	public File getUpstreamRevisions(MetaType type) {
		
		String filename = "?";
		if (type!=null) {
			filename = type.name;
		}
		
		filename = FileUtil.removeSuffix(filename) + ".revisions";
		
		return new File(dir, filename);
		
	}

	/**
	 * A null file gives null, which readXml and Module treat as "no such meta". A
	 * DorriRiaException passes through unchanged. Any other failure, such as malformed XML or an
	 * unknown version, becomes a configuration problem that names the meta directory.
	 */
	protected DorriRiaVersion readXmlVersion(File f) throws DorriRiaException {
		try {
			if (f==null)return null;
			return readVersion(f);
		} catch (DorriRiaException e) {
			throw e;
		} catch (Exception e) {
			throw DorriRiaException.newConfProblem(dorriria.formatAsDisplayPath(dir)+"\n"+e.getMessage());
		}
	}

	/**
	 * The version is read first, so that the compatibility layer for that version parses the file;
	 * the version is then stored on the parsed root.
	 */
	private CmnXml.DorriRiaRoot readXml(final MetaType type) throws DorriRiaException {

		File f;
		
		{
			
			f = getFile(type);
			if (f==null)return null;
			
		}
		
		DorriRiaVersion v;
		
		v = readXmlVersion(f);
		if (v==null)return null;
		
		AbstractCompatability	compat = dorriria.getCompatability(v);
		
		CmnXml.DorriRiaRoot	r;
		
		boolean verbose = false;
		
		try (FileInputStream fi = new FileInputStream(f)) {
			r = compat.parseXml(type, fi, verbose);
		} catch (IOException e) {throw DorriRiaException.newInternalError("Could not read file: "+f, e);}
		r.setDorriRiaVersion(v);
		
		return r;
		
	}

	/**
	 * Parses at most once per type; later calls return the cached result, including a cached null
	 * for an absent file.
	 */
	public CmnXml.DorriRiaRoot getXml(MetaType type) throws DorriRiaException {
		
		if (!metas.containsKey(type)) {
			CmnXml.DorriRiaRoot r = readXml(type);
			metas.put(type,r);
		}
		
		return metas.get(type);
		
	}

	public CmnXml.DorriRiaRoot expectXml(MetaType type) throws DorriRiaException {
		
		CmnXml.DorriRiaRoot r = getXml(type);
	
		if (r==null) {
			throw DorriRiaException.newConfProblem("Expected meta file: "+type.name);
		}
		
		return r;
		
	}

	/**
	 * Reads only the cache and never parses, so it returns null for a type that neither getXml nor
	 * init has loaded yet.
	 */
	public CmnXml.DorriRiaRoot getXmlAlreadyParsed(MetaType type) {
		
		Object r = metas.get(type);
		if (r instanceof Exception) {
			throw new RuntimeException("Invalid conf "+type, (Exception) r);
		}

		return (CmnXml.DorriRiaRoot) r;
		
	}

	public CmnXml.DorriRiaRoot expectXmlAlreadyParsed(MetaType type) {
		
		CmnXml.DorriRiaRoot r = getXmlAlreadyParsed(type);
		if (r==null)throw new Error("Expected "+type+" "+this);
		return r;
		
	}
	
	/**
	 * Only the root element's dorriria-version attribute is read, with external entities disabled
	 * on the factory. The attribute may list several comma-separated versions. They are sorted as
	 * strings and the last one known to DorriRiaVersion.map wins, so for "b,a" with both known the
	 * result is b's version. Unknown entries are skipped; if none is known, a plain Exception is
	 * thrown.
	 */
	public static DorriRiaVersion readVersion(Reader reader) throws Exception {
		
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		XMLStreamReader xreader = factory.createXMLStreamReader(reader);

		// nextTag skips the prolog, comments and whitespace and stops on the root start element,
		// where the attribute is read.
		xreader.nextTag();
		String versionAttr = xreader.getAttributeValue(null, "dorriria-version");
		
		if (versionAttr == null)throw DorriRiaException.newConfProblem("No 'dorriria-version' attribute defined in root element");

		
		String[] versions = versionAttr.split(",");
		Arrays.sort(versions);
		
		DorriRiaVersion r = null;
		
		for (String v : versions) {
			DorriRiaVersion ebv = DorriRiaVersion.map.get(v);
			if (ebv != null) {
				r = ebv;
			}
		}
		
		if (r==null) {
			throw new Exception("Unsupported format-version attribute defined in root element: "+versionAttr);
		}

		return r;
		
	}

	/**
	 * The finally block closes the reader even when parsing throws.
	 */
	public static DorriRiaVersion readVersion(File f) throws Exception {
		
		FileReader	r;
		
		r = new FileReader(f);try {
			
			return readVersion(r);
			
		} finally {
			r.close();
		}
		
	}

	public Date getTimestamp() {
		return FileUtil.readTimestampFile(dir);
	}

	/**
	 * Delegates with the selected key's type and revision; the result is cached per type and
	 * revision.
	 */
	public String getReleaseRevision(KeyE selected, RepositoryInstance repoContext) throws DorriRiaException {
		return getReleaseRevision(selected.type, selected.version.getRevision(), repoContext);
	}

	/**
	 * Only a dependency whose source is "local" and which has neither tag nor revision contributes
	 * a revision; every other dependency yields null.
	 */
	private String getReleaseRevision(String selectedRevision, final RepositoryInstance repoContext, final CmnXml.SelectWithSource d) throws DorriRiaException {

		/*
		 * Only local dependencies.
		 */
		
		if (!"local".equals(d.source))return null;

		/*
		 * Only dependencies to current revision.
		 */
		
		if (d.hasTag()) {
			return null;
		}
		
		if (d.hasRevision()) {
			return null;
		}
		
				
		// The dependency key starts from this directory's key. It replaces the name, replaces
		// branch and org only when they are given, and then sets the type and the selected
		// revision.
		KeyE dkey = key.withName(d.name);
		
		if (d.branch!=null) {
			dkey = dkey.withBranch(d.branch);
		}
		
		if (d.org!=null) {
			dkey = dkey.withOrg(d.org);
		}
		
		ElementType depType = d.isModule() ? ElementType.module : ElementType.product;
		
		dkey = dkey.withType(depType);
		dkey = dkey.withRevision(selectedRevision);
		
		ElementMeta dmeta = dorriria.LIBRARY.resolveMeta(repoContext, dkey);
		
		// it does not matter whether the elements are actually the same
		// we only interested in revisions of upstream elements
		
		if (this == dmeta.getMetaDir()) {
			return null;
		}
		
		// For any other directory, that directory computes and caches its own release revision
		// recursively.
		return dmeta.getMetaDir().getReleaseRevision(depType, selectedRevision, repoContext);
		
	}

	/**
	 * Works on a copy, so the parsed XML list is left untouched. The predicate returns false only
	 * for a local using that names this element itself: the same name, and an org that is absent
	 * or equal to this key's org.
	 */
	private Iterable filterUsings(List<CmnXml.Using> usings) {
		
		List<CmnXml.Using> list = new ArrayList<>(usings);
        
        CollectionUtil.filter(list, new CollectionUtil.Filter<CmnXml.Using>() {

        @Override
        public boolean accept(CmnXml.Using u) {
        	
        	if (!"local".equals(u.source)) return true;
        	
        	if (u.org != null && !key.org.equals(u.org)) return true;
        	if (!key.name.equals(u.name)) return true;
        	
        	return false;
        	
        }
        	
        });
        
        return list;
		
	}
	
	/**
	 * Gathers dependencies in this order: usings of the main XML, module main dependencies,
	 * product build main dependencies, build usings, then build dependencies. Each is cast to
	 * SelectWithSource, and their revisions are folded with maxRevision starting from null.
	 * Backtrace brackets the walk with this key typed as the element, giving context to nested
	 * failures.
	 */
	private String getReleaseRevision(ElementMeta meta, ElementBuildMeta build, String selectedRevision, RepositoryInstance repoContext) throws DorriRiaException {
		
		Iterable deps = filterUsings(meta.expectMainXml().usings);
		
		if (meta instanceof ModuleMeta) {
			deps = CollectionUtil.concat(deps, ((ModuleMeta) meta).getMainDependencies());
		}
				
		if (build != null) {
			
			if (build instanceof ProductBuildMeta) {
				deps = CollectionUtil.concat(deps, ((ProductBuildMeta) build).getMainDependencies());
			}
		
			deps = CollectionUtil.concat(deps, filterUsings(build.getBuildXml().usings), build.getBuildDependencies().values());
			
		}
		
        RepositoryInstance.Source srepo = repoContext.asSource();
        
        KeyE keyAction = this.key.withType(meta.getElementType());
        
        Backtrace.start("check dependency revisions", keyAction); try {

        	String r = null;
        	
        	for (Object o : deps) {
        		CmnXml.SelectWithSource d = (CmnXml.SelectWithSource) o;
        		r = srepo.maxRevision(r, getReleaseRevision(selectedRevision, repoContext, d));
        	}
        	
        	return r;
        	
        } finally {
        	Backtrace.end(keyAction);
        }
		
	}
	
	/**
	 * The cache key joins the type's string form and the revision with a space. The computation
	 * first covers the selected type's meta and build meta, then folds in the other type's meta
	 * when present, and finally projectRevision. The result therefore never falls below the
	 * project revision.
	 */
	private String getReleaseRevision(ElementType selectedType, String selectedRevision, RepositoryInstance repoContext) throws DorriRiaException {
		
		String selectedKey = selectedType+" "+selectedRevision;
		
		String r = releaseRevisions.get(selectedKey);
		if (r==null) {
		
			r = getReleaseRevision(getElementMeta(selectedType), getElementBuildMeta(selectedType), selectedRevision, repoContext);
			
	        RepositoryInstance.Source srepo = repoContext.asSource();
			
			MetaDir.Element other = this.getElementMeta(other(selectedType));
			if (other != null) {
				String revisionOfOther = getReleaseRevision(other, this.getElementBuildMeta(other(selectedType)), selectedRevision, repoContext);
				r = srepo.maxRevision(r, revisionOfOther);
			}
				
			// release revision must not be lower than project revision
			r = srepo.maxRevision(r, this.projectRevision);
			
			releaseRevisions.put(selectedKey, r);
		}
		
		return r;
		
	}

	/**
	 * Any type other than module is treated as product; the same holds for
	 * getMetaFiles(ElementType) and getMetaFile.
	 */
	public boolean hasPrimaryFile(ElementType type) throws DorriRiaException {
		if (type == ElementType.module) {
			return hasFile(MetaType.MODULE);
		} else {
			return hasFile(MetaType.PRODUCT);
		}
	}

	/**
	 * Types whose file does not exist are skipped, so the list may be shorter than types, or
	 * empty.
	 */
	public List<File> getMetaFiles(MetaType...types) throws DorriRiaException {
		
		List<File> r = new ArrayList<File>(types.length);
		
		for (MetaType mt : types) {
			
			File f = getFile(mt);
			if (f!=null) {
				r.add(f);
			}
			
		}
		
		return r;
		
	}

	public List<File> getMetaFiles(ElementType type) throws DorriRiaException {
		if (type == ElementType.module) {
			// Module files also include the build plugin file; product files are the product and
			// assembly metas.
			return getMetaFiles(MetaType.MODULE, MetaType.MODULE_BUILD, MetaType.BUILD_PLUGIN);
		} else {
			return getMetaFiles(MetaType.PRODUCT, MetaType.PRODUCT_ASSEMBLY);
		}		
	}

	public List<File> getMetaFiles() throws DorriRiaException {
		return getMetaFiles(MetaType.values());
	}
	
	public File getMetaFile(ElementType type) throws DorriRiaException {
		if (type == ElementType.module) {
			return getFile(MetaType.MODULE);
		} else {
			return getFile(MetaType.PRODUCT);
		}
	}
		
	/**
	 * Returns the highest FileUtil.deepLastModified value over all meta files. It is computed on
	 * the first call and then cached, so later edits are not seen by this instance. With no meta
	 * files the result is Long.MIN_VALUE.
	 */
	public long lastModification() throws DorriRiaException {
		
		if (lastModified==null) {
		
			long r = Long.MIN_VALUE;
			
			for (File f : getMetaFiles()) {
				r = Math.max(r, FileUtil.deepLastModified(f));
			}
			
			lastModified = r;
			
		}
		
		return lastModified;
		
	}
	
	@Override
	public String toString() {
		return "META " + key.toString();
	}

	/**
	 * Shared base of Module and Product. It reads XML through the enclosing directory's cache, so
	 * expectMainXml works only after init has parsed the file.
	 */
	public abstract class Element implements ElementMeta {

		public MetaDir getMetaDir() {
			return MetaDir.this;
		}

		/**
		 * Unlike expectMainXml, this parses the file on demand through getXml and may return null.
		 */
		public CmnXml.DorriRiaElement getMainXml() throws DorriRiaException {
		return (CmnXml.DorriRiaElement) MetaDir.this.getXml(getMetaType());
		}
		
		@Override
		public CmnXml.DorriRiaElement expectMainXml() {
			return (CmnXml.DorriRiaElement) MetaDir.this.expectXmlAlreadyParsed(getMetaType());
		}

		public DorriRiaMode getMode() {
			return MetaDir.this.mode;
		}
		
		public boolean isSource() {
			return nature.isSource();
		}

		public boolean isExternal() {
			return false;
		}		
		
		/**
		 * Parses the main file, failing with a configuration problem if it is absent, and then
		 * runs the subclass check, which may read the now-cached XML.
		 */
		public void init() throws DorriRiaException {
			
			expectXml(getMetaType());
			
			check();
			
		}

		/**
		 * Linear search over the configurations by name; the first match wins, and the result is
		 * null if none matches.
		 */
		public CmnXml.Configuration getConfXml(String name) throws DorriRiaException {
	        
	        for (CmnXml.Configuration c : expectMainXml().configurations) {
	        	if (name.equals(c.name)) {
	        		return c;
	        	}
	        }
	        
	        return null;
	        
	    }
		
	}
	
	public class Module extends Element implements ModuleMeta {

		public Module() {
		}

		@Override
		public void	check() throws DorriRiaException {
		}
		
		@Override
		public ElementType getElementType() {
			return ElementType.module;
		}

		@Override
		public MetaType getMetaType() {
			return MetaType.MODULE;
		}
		
		public MetaType getMetaTypeOfBuild() {
			return MetaType.MODULE_BUILD;
		}

		@Override
		public ModXml.DorririaModule expectMainXml() {
			return (ModXml.DorririaModule) super.expectMainXml();
		}
		
		/**
		 * Module dependencies come first, followed by product dependencies.
		 */
		@Override
		public Iterable<? extends CmnXml.SelectWithSource> getMainDependencies() throws DorriRiaException {
			ModXml.Dependencies deps = this.expectMainXml().dependencies;
			return CollectionUtil.concat(deps.list, deps.products);
		}

		@Override
		public Artifact.Module newModuleRelease(ModuleC moduleC, String artifact, String filepart, Scope scope, File releaseDirectory) {
			return ModuleReleaseArtifact.newModuleRelease(moduleC, artifact, filepart, scope, releaseDirectory);
		}

	}
	
	/**
	 * artifacts and defaultArtifact remain null until check runs through init.
	 */
	public class Product extends Element implements ProductMeta {

		private Map<String,NameTemplate>		artifacts;
		private String							defaultArtifact;
		
		public Product() {
		}

		/**
		 * Collects artifact name templates in declaration order. A repeated name replaces its
		 * template but keeps its first position. The first name becomes the default artifact, and
		 * a declaration without artifacts is a configuration problem.
		 */
		@Override
		public void check() throws DorriRiaException {
			
			PrdXml.DorririaProduct declaration = (PrdXml.DorririaProduct) this.expectMainXml();
			
			Map<String,NameTemplate> artifacts = new LinkedHashMap<>();
			
			for (PrdXml.Artifact a : declaration.artifacts) {
				artifacts.put(a.name, getNameTemplate(a));
			}
			
			if (artifacts.size()==0) {
				throw DorriRiaException.newConfProblem("Expected at least one <artifact/> in product declaration.");
			}
			
			this.defaultArtifact = artifacts.keySet().iterator().next();
			
			this.artifacts = artifacts;
			
		}
		
		@Override
		public ElementType getElementType() {
			return ElementType.product;
		}

		@Override
		public MetaType getMetaType() {
			return MetaType.PRODUCT;
		}
		
		@Override
		public String getDefaultArtifact() {
			return defaultArtifact;
		}

		@Override
		public String expectArtifactName(Version version, String artifact, ConfMap confs) {
			
			String r = this.getArtifactName(version, artifact, confs);
			
			if (r==null) {
				throw new Error("No such artifact: "+artifact);
			}
			
			return r;
			
		}

		/**
		 * A null artifact selects the default, and an unknown name gives null. Otherwise the
		 * template is applied to a model built from the version and confs.
		 */
		public String getArtifactName(Version version, String artifact, ConfMap confs) {
			
			if (artifact == null) {
				artifact = this.defaultArtifact;
			}

			NameTemplate nt = this.artifacts.get(artifact);
			if (nt == null) {
				return null;
			}
			
			return nt.apply(DorriRiaUtil.newNameTemplateModel(version, confs));
			
		}

		/**
		 * An explicit pattern is used as given. Otherwise the pattern is the prefix, or the name
		 * when there is no prefix, followed by "{confs}{-|version}" and the optional suffix. For
		 * example, name "core" with suffix ".zip" gives "core{confs}{-|version}.zip".
		 */
		private NameTemplate getNameTemplate(PrdXml.Artifact a) throws DorriRiaException {
		
			String pattern = a.pattern;
			
			if (pattern == null) {
				
				String prefix = a.prefix;
				if (prefix == null) {
					prefix = a.name;
				}
				
				pattern = prefix + "{confs}{-|version}";
				
				String suffix = a.suffix;
				if (suffix != null) {
					pattern += suffix;
				}
				
			}
			
			return NameTemplate.parse(pattern);
			
		}

	}

}
