/*
 * Builds and resolves the configuration context of one element from its XML descriptor, which is
 * either the main descriptor or the build descriptor. resolveSelf makes the global dorriria
 * context the first parent and registers the descriptor's repositories. It then resolves each
 * 'using' entry to another element, resolves that element's context recursively and appends those
 * contexts as parents. A build context also turns each build dependency into a BuildPluginDef.
 * newElementKeyE fills a dependency key's universe, org and version from this element, repository
 * defaults or fixed fallbacks, and resolveMoving pins unfixed versions to a concrete revision.
 */
package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.base.Backtrace;
import dorriria.base.DorriRiaException;
import dorriria.base.MetaType;
import dorriria.core.conf.ConfMapping;
import dorriria.core.impl.DependencyType;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.KeyE;
import dorriria.core.impl.UpstreamRevisions;
import dorriria.core.impl.Version;
import dorriria.xml.CmnXml;

import java.util.Map;

public class DorriRiaContextOfXml extends DorriRiaContext {
	
	public final Element element;
	/**
	 * Decides in resolveSelf whether the build or the main descriptor is read.
	 */
	final Type type;
	/**
	 * Null when the element's META has no MetaDir; resolveLibraryWithFixedRevision checks this
	 * before recording a revision.
	 */
	public final UpstreamRevisions UPSTREAM_REVISIONS;

	/**
	 * product and module are main contexts; product_assembly and module_build are build contexts,
	 * and only the build ones name a plugin group.
	 */
	enum Type {
		product(MetaType.PRODUCT),
		product_assembly(MetaType.PRODUCT_ASSEMBLY),
		module(MetaType.MODULE),
		module_build(MetaType.MODULE_BUILD);

		final MetaType metaType;

		private Type(MetaType metaType) {
			this.metaType = metaType;
		}
		/**
		 * e.g. "module-build context"
		 */
		String displayName() {
			return toString().replace('_', '-') + " context";
		}
		String filename() {
			// FIXME filename = values of MetaType, not Type
			return metaType.name;
		}
		boolean isMain() {
			return (this == Type.module || this == Type.product);
		}
		boolean isBuild() {
			return (this == Type.module_build || this == Type.product_assembly);
		}
		public String builderName() {
			if (this == Type.module_build) {
				return "builders";
			}
			if (this == Type.product_assembly) {
				return "assemblers";
			}
			// Main contexts have no plugin group, so product and module give null.
			return null;
		}
		public String elementName() {
			switch (this) {
			case product:
			case product_assembly:
				return "product";
			case module:
			case module_build:
				return "module";
			// Not reached by any of the four declared constants.
			default:
				return null;
			}
		}
	}

	/**
	 * Only init() sets this and nothing resets it, so each context resolves at most once.
	 */
	private boolean inited = false;

	private DorriRiaContextOfXml(DorriRia dorriria, Element element, Type type) {
		super(dorriria);
		this.element = element;
		this.type = type;
		// The MetaType comes from the element's META, not from this context's type.
		MetaDir metaDir = element.META.getMetaDir();
		if (metaDir != null) {
			this.UPSTREAM_REVISIONS = new UpstreamRevisions(metaDir.getUpstreamRevisions(getMetaType()));
		} else {
			this.UPSTREAM_REVISIONS = null;
		}
	}
	
	public DorriRiaContextOfXml(Element element, Type type) {
		// The element must already have its dorriria and META set; Element's constructor assigns
		// both before it creates its context.
		this(element.dorriria, element, type);
	}

	@Override
	public boolean isInited() {
		return inited;
	}

	public void init() {
		inited = true;
	}
	
	@Override
	public Object getKey() {
		return element.key;
	}

	@Override
	public Version assignDefaults(RepositoryRef repoRef, KeyE dkey) throws DorriRiaException {
		Version defaultVersion = repoRef.getDefaultVersion(dkey.org, dkey.name);
		Version dversion = dkey.version;
		if (defaultVersion != null) {
			return dversion.withDefault(defaultVersion);
		}
		Version eversion = element.key.version;
		// Reference comparison: only the very same repository object counts as this element's
		// repository.
		if (repoRef.getRepo() == element.getRepository()) {
			return dversion.withDefault(eversion);
		}
		// default branch: [ours]
		if ("[ours]".equals(dversion.getBranch())) {
			dversion = dversion.withBranch(eversion.getBranch());
		}
		return super.assignDefaults(repoRef, dkey.withVersion(dversion));
	}
	
	/**
	 * Idempotent: once resolveSelf has run, even after a failure, later calls return at once.
	 * Contexts that use each other are reported as a cycle by the Backtrace of their resolution.
	 */
	public DorriRiaContextOfXml resolveSelf() throws DorriRiaException {
		if(isInited()) {
			return this;
		}
		// Build contexts go through the project helper, which throws a configuration problem when
		// the element has none.
		if (type.isBuild()) {
			resolveSelfBuild(element.expectProjectHelper());
		} else {
			resolveSelf(element.getMETA().expectMainXml());
		}
		return this;
	}
	
	private DorriRiaContextOfXml resolveSelfBuild(ProjectHelper phelper) throws DorriRiaException {
		// The build descriptor is first resolved like a main one (repositories and usings), which
		// already marks this context inited, so re-entrant calls during plugin resolution return
		// at once.
		resolveSelf(element.PROJECT.META.expectBuildXml());
		
		// Labels use the singular builder name plus 's', e.g. "resolve builders" for a module and
		// "resolve assemblers" for a product.
		Backtrace.start("resolve " + element.builderName() + "s", this);
		dorriria.report.startResolve(this, element.builderName() + "s");
		try {
			Map<Object, ? extends CmnXml.SelectBuildPlugin> bdeps =
					element.PROJECT.META.getBuildDependencies();
			
			for (Object k : bdeps.keySet()) {
				CmnXml.SelectBuildPlugin bxml = bdeps.get(k);
				
				ConfMapping mapping = DorriRiaUtil.parseMapping(bxml.confMapping);

				BuildPluginDef pluginDef;
				// A refid clones an already defined plugin with this entry's mapping and
				// properties; otherwise the plugin's module is resolved as a BUILDER dependency
				// and wrapped by the project helper.
				if (bxml.refid != null) {
					BuildPluginDef prototype =
							expectBuildPluginDefById(bxml.refid);
					pluginDef = prototype.clone(mapping, bxml.propertiesList);
				} else {
					KeyE bkeyE = newModuleKeyE(bxml);
					Module bmodule =
							resolveModule(DependencyType.BUILDER, bxml.source, bkeyE);
					pluginDef = phelper.newBuildPluginDef(bmodule, mapping, bxml.propertiesList);
				}
				// Registered under both the map key and the entry's id.
				addBuildPluginDef(k, bxml.id, pluginDef);
			}
		} finally {
			Backtrace.end(this);
		}

		// Reached only when every plugin resolved; the Backtrace is closed in either case.
		dorriria.report.endResolve();
		
		return this;
	}
	
	private DorriRiaContextOfXml resolveSelf(CmnXml.DorriRiaRoot xml) throws DorriRiaException {

		String contextNoun = type.name() + " context";
		Backtrace.start("resolving " + contextNoun, this);
		try {
			return resolveSelfInner(xml, contextNoun);
		} finally {
			Backtrace.end(this);
			init();
		}
	}

	private DorriRiaContextOfXml resolveSelfInner(CmnXml.DorriRiaRoot xml,	String contextNoun)
			throws DorriRiaException {
		// The global dorriria context is the first parent; the using contexts are appended after
		// them.
		addParents(dorriria.context);

		// Repositories are registered before any using is resolved, because newElementKeyE looks
		// sources up among them.
		for (CmnXml.Repository repoXml : xml.repositories) {
			addRepository(repoXml);
		}

		int usingCount = xml.usings.size();
		// Collected first so that all using contexts are appended as parents in descriptor order,
		// in one call, after reporting ends.
		DorriRiaContextOfXml[] contexts = new DorriRiaContextOfXml[usingCount];
		dorriria.report.startResolve(this, contextNoun);
		for (int i = 0; i < usingCount; i++) {
			CmnXml.Using using = xml.usings.get(i);
			KeyE dkey = newElementKeyE(ElementType.module, using);
			Element delement = resolveModule(DependencyType.CONF, using.source, dkey);
			DorriRiaContextOfXml dcontext;
			// A build using takes the used element's build context and throws when that element
			// has no project helper.
			if(using.isBuild()) {
				dcontext = delement.expectProjectHelper().contextOfBuild.resolveSelf();
			} else {
				// Recursive: the used context resolves its own usings first, or returns at once if
				// already inited.
				dcontext = delement.context.resolveSelf();
			}
			contexts[i] = dcontext;
		}
		dorriria.report.endResolve();
		
		// update usings
		addParents(contexts);

		return this;
		
	}

	/**
	 * asserts set source, name
	 * requires parse source, org, name, version
	 * constructs a KeyE with type, universe, etc. resolve via repositories
	 * @param select Select from 'assemblers'
	 */
	public KeyE newProductKeyE(CmnXml.SelectWithSource select) throws DorriRiaException {
		return newElementKeyE(ElementType.product, select);
	}
	
	/**
	 * asserts set source, name
	 * requires parse source, org, name, version
	 * constructs a KeyE with type, universe, etc. resolve via repositories
	 * @param select Select from 'uses' or 'buildDependencies'
	 */
	public KeyE newModuleKeyE(CmnXml.SelectWithSource select) throws DorriRiaException {
		return newElementKeyE(ElementType.module, select);
	}
	
	/**
	 * requires parse source
	 * constructs a KeyE with type, universe, etc. resolve via repositories
	 */
	public KeyE newElementKeyE(ElementType type, CmnXml.SelectWithSource select) throws DorriRiaException {
		String source = select.source;
		String name = select.name;
		if (source == null) {
			throw DorriRiaException.newConfProblem("'source' not set: " + select);
		}
		if (name == null) {
			throw DorriRiaException.newConfProblem("'name' not set: " + select);
		}
		// "local" keeps this element's universe; any other source must name a known repository or
		// be "system".
		boolean local = "local".equals(select.source);
		// defaulted values
		String org = select.org;
		Version version = DorriRiaUtil.asVersion(select);
		String universe;
		KeyE ourKey = element.key;
		if (local) {
			universe = ourKey.universe;
			// With no version given, a local reference follows this element: a tag version is
			// reused without its tag sub part, and any other version is pinned to revision "head".
			if (version == null) {
				Version ourV = ourKey.version;
				if (ourV.isTag()) { 
					if (ourV.hasTagSub()) {
						version = ourV.withoutTagSub();
					} else {
						version = ourV;
					}
				} else {
					version = ourV.withRevision("head");
				}
			}
		} else {
			RepositoryRef repoRef = lookupRepository(select.source);
			if (repoRef == null) {
				// "system" needs no repository and becomes its own universe; any other unknown
				// source is a configuration problem.
				if (!"system".equals(source)) {
					throw DorriRiaException.newConfProblem("Unknown source: " + source);
				}
				universe = source;
			} else {
				universe = repoRef.getUniverse();
				if (org == null) {
					// repository default
					org = repoRef.getDefaultOrg();
				}
				if (version == null) {
					// repository default
					version = repoRef.getDefaultVersion(org, name);
				}
			}
		}
		
		// Org falls back to this element's org only after the repository default.
		if (org == null) {
			// current org
			org = ourKey.org;
		}
		// Last fallback: a "machine" source gets tag "*", and every other source gets
		// Version.DEFAULT.
		if (version == null) {
			if ("machine".equals(source)) {
				version = Version.newTag("*");
			} else {
				version = Version.DEFAULT;
			}
		}
		return new KeyE(type, universe, org, name, version);
	}
	
	public Module resolveModule(DependencyType depType, String source, KeyE dkey)
			throws DorriRiaException {
		// Cast without a check: a non-Module element from resolveElement fails with
		// ClassCastException.
		return (Module) resolveElement( depType, source, dkey);
	}

	private Element resolveLibraryWithFixedRevision(RepositoryRef repoRef, KeyE dkey, String revision)
			throws DorriRiaException {
		// Only the revision of the requested version is replaced; the rest of the key stays.
		Version newVersion = dkey.version.withRevision(revision);
		KeyE newKey = dkey.withVersion(newVersion);
		Element element = resolveLibraryPart(repoRef, newKey);
		// Nothing is recorded for remote repositories or when there is no MetaDir.
		if(repoRef.isLocal() && UPSTREAM_REVISIONS != null) {
			// Records the revision actually used for local repositories, where there is a meta
			// directory to record it in.
			UPSTREAM_REVISIONS.putLocal(element.key);
		}
		return element;
	}
	
	/**
	 * Picks a concrete revision for dkey in order: a non-workspace element takes the repository's
	 * expected fixed revision, a workspace project matching dkey wins when the repository fixes
	 * revisions to the workspace, and otherwise a source repository supplies an updated fixed
	 * revision.
	 */
	@Override
	protected Element resolveMoving(RepositoryRef repoRef, KeyE dkey)
			throws DorriRiaException {
		RepositoryRef.XmlContextRefTrait xrepoRef = repoRef.xmlContextTrait;
		
		if (element != null && !element.isWorkspace()) {
			String revision = xrepoRef.expectFixedRevision(dkey);
			return resolveLibraryWithFixedRevision(repoRef, dkey, revision);
		}
		WorkspaceProject wsp = dorriria.WORKSPACES.getWorkspaceProject(dkey);

		if (wsp != null && xrepoRef.fixRevisionToWorkspace(this, dkey)) {
			// fixed revision to workspace
			return wsp.getElement(dkey.type);
		}
		
		// Non-source repositories cannot follow head versions, so resolution stops here with the
		// repository name and key in the message.
		if (! repoRef.isSource()) {
			String msg = "Repository '" + repoRef.name + "' does not support head versions";
			if (!repoRef.hasRepo()) {
				msg += " (project not connected to a repository)";
			}
			throw DorriRiaException.newConfProblem(msg + ":" + dkey);
		}
		
		String revision = xrepoRef.getUpdatedFixedRevision(this, dkey);
		return resolveLibraryWithFixedRevision(repoRef, dkey, revision);
	}

	MetaType getMetaType() {
		return element.META.getMetaType();
	}

	@Override
	public String toString() {
		// Element key, a comma, then the context type's MetaType name.
		return element + "," + type.filename();
	}
}
