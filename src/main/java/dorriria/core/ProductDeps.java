/*
 * Product dependency set. Beyond the inherited builders, it indexes the referenced products and
 * module selections by their path in the assembly description, and ProductBuildProject looks them
 * up by that path. lastModified takes the newest time over all three groups. ModuleSelectionDep
 * turns a selection into files by gathering the modules' dependencies in depth.
 */
package dorriria.core;

import dorriria.api.IArtifact;
import dorriria.api.common.IElementKey;
import dorriria.api.common.Scope;
import dorriria.base.DorriRiaException;
import dorriria.core.impl.Exclude;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ProductDeps extends ElementDeps {
	public final Map<String, ProductDep> products = new HashMap<String, ProductDep> ();
	public final Map<String, ModuleSelectionDep> moduleSelections = new HashMap<String, ModuleSelectionDep> ();
	public void addProduct(ProductDep dep) {
		// A second dependency with the same key replaces the first; the same holds for module
		// selections.
		products.put( dep.key, dep );
	}

	public void addModuleSelection(ModuleSelectionDep dep) {
		moduleSelections.put(dep.key, dep);
	}

	@Override
	public long lastModified() throws DorriRiaException {
		// An empty set reports Long.MIN_VALUE.
		long r = Long.MIN_VALUE;

		// This only checks for changes in the released dependencies,
		// not for changes in the assembly recipe itself.

		for ( ModuleC m : builders.values() )
			r = Math.max(r, m.lastModification(Scope.MAIN) );

		for ( ProductDep cd : products.values() )
			r = Math.max(r, cd.productC.lastModification(Scope.MAIN) );

		// Only the modules listed directly in each selection are consulted here.
		for ( ModuleSelectionDep msd : moduleSelections.values() ) 
			for ( ModuleCDep cp : msd.modules)
				r = Math.max(r, cp.moduleC.lastModification(Scope.MAIN) );


		return r;
	}

	public static class ModuleSelectionDep {

		final String key; // from product path

		final Collection<ModuleCDep> modules;

		public ModuleSelectionDep(String key, Collection<ModuleCDep> modules) {
			this.key = key;
			this.modules = modules;
		}

		public Collection<File> getArtifacts(Exclude deepExclude, String[] artifactTypes) {

			// Skips any module dependency whose key matches the deep exclude and otherwise defers
			// to the default rule. The same rule serves as both continue rule and recurse rule.
			final ModuleDeps.RecurseRule rule =  new ModuleDeps.RecurseRule() {

				@Override
				public boolean ignore(ModuleDeps.ModuleDep md) {
					if ( deepExclude.match(md.key) )
						return true;
					return DEFAULT_CONT.ignore(md);
				}
			};

			ModuleDeps.GathererOfModuleSelection gatherer = new ModuleDeps.GathererOfModuleSelection(artifactTypes);
			gatherer.setContinueRule(rule);

			// For each selected module, its dependencies are gathered with that entry's own
			// exclude, and then the module itself is added.
			for (ModuleCDep dep : modules ) {
				ModuleDeps mcdeps = dep.moduleC.getDependencies(Scope.MAIN);
				mcdeps.doDeepGather(gatherer, rule, dep.exclude);
				gatherer.add(dep.moduleC);
			}

			return gatherer.getFiles();
		}

	}

	/**
	 * Exposes a named artifact of another configured product as an IArtifact. getFile resolves
	 * through that product's releases on each call.
	 */
	public static class ProductDep implements IArtifact {
		final String key;
		final ProductC productC;
		final String artifact;

		public ProductDep(String key, ProductC productC, String artifact) {
			this.key = key;
			this.productC = productC;
			this.artifact =artifact;
		}

		@Override
		public String getArtifactType() {
			return artifact;
		}

		@Override
		public File getFile() {
			return productC.getRelease(artifact).artifactFile;
		}

		@Override
		public IElementKey getKey() {
			return productC.key.ekey;
		}

	}

}
