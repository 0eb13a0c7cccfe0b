/*
 * Acts as the build-time project for one module configuration (ModuleC), answering source, output
 * and version queries through the module's project helper. It gathers dependency files by walking
 * MAIN dependencies with ModuleDeps.doDeepGather and a load-group rule. buildRun creates the
 * release directory, subsumes MAIN dependencies for every release, and asks ModuleC for a builder
 * chain. It then runs each builder with an argument that maps artifact types to gen, intermediate
 * or export directories, and finally copies released source directories. buildEnd then copies the
 * build-plugin meta file into the release directory.
 */
package dorriria.core;

import dorriria.api.IArtifact;
import dorriria.api.IModuleBuildProject;
import dorriria.api.IModuleProject;
import dorriria.api.common.IElementKey;
import dorriria.api.common.Scope;
import dorriria.api.log.ILogger;
import dorriria.api.plugin.IPropertyMap;
import dorriria.base.MetaType;
import dorriria.compat.IModuleProjectInCompat;
import dorriria.core.impl.Exclude;
import dorriria.util.FileUtil;
import dorriria.util.ObjectUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.Collection;
import java.util.LinkedHashSet;

public class ModuleBuildProject extends BuildProject implements IModuleBuildProject, IModuleProjectInCompat {

	private final Module module;
	private final ModuleC moduleC;

	/**
	 * Taken once from the module at construction and shared by every delegating query below.
	 */
	private final ModuleProjectHelper helper;

	public ModuleBuildProject(final ModuleC moduleC) {
		super(moduleC);
		this.module = moduleC.getPart();
		this.moduleC = moduleC;

		this.helper = this.module.getProjectHelper();
	}

	@Override
	public boolean hasOutput(final String type) {
		return this.helper.hasOutput(type);
	}

	@Override
	public String getJavaVersion() {
		return this.helper.getJavaVersion();
	}

	@Override
	public boolean isWorkspace() {
		return getPart().isWorkspace();
	}

	@Override
	public File getSrcDirectory(final Scope scope, final String type) {
		// Returns null instead of delegating when the module supplied no project helper.
		if (this.helper == null)
			return null;
		return this.helper.getSrcDirectory(scope, type);
	}

	@Override
	public IElementKey getKey() {
		return this.module.key;
	}

	public Collection<File> getCheckedInArtifacts(final Scope s, final String type) {
		return ModuleProjectHelper.getCheckedInArtifacts(this.moduleC, s, type);
	}

	public String filePrefix() {
		// Base file name that getOutputArtifact uses when alwaysNamed is set; a type suffix may be
		// appended after it.
		return getKey().fullnameAndVersion() + getConfigurationSelected().asFileTrailingPart();
	}

	public ModuleBuildMeta getMETA() {
		return this.module.getProject().getMETA();
	}

	@Override
	public Collection<String> getLoadGroups(final Scope scope) {
		return this.moduleC.getDependencies(scope).getLoadGroups();
	}

	@Override
	public File getCorespondingBuildDependency(final Scope scope, final String artifactType, final File artifact) {
		// No artifact is mapped to a build dependency here; the result is null for every input.
		return null;
	}

	/**
	 * Collects files of artifactType across the MAIN dependencies in exactly the given load group,
	 * and transitively below them.
	 */
	public Collection<File> getDependencyArtifacts(final String loadgroup, final String artifactType) {
		final ModuleDeps.GathererOfFiles gatherer = new ModuleDeps.GathererOfFiles(false, artifactType);
		this.moduleC.getDependencies(Scope.MAIN).doDeepGather(gatherer, new ModuleDeps.RecurseRule() {
			@Override
			public boolean ignore(final ModuleDeps.ModuleDep md) {
				// A dependency is skipped unless its load group equals the requested one, so a
				// null loadgroup selects only dependencies without a group.
				return !ObjectUtil.areEqual(loadgroup, md.loadgroup);
			}
		}, Exclude.NONE);
		return gatherer.files;
	}

	@Override
	public Collection<File> getBuildArtifactDependencies(final String artifactType) {
		final ModuleDeps deps = this.moduleC.getDependencies(Scope.MAIN);
		final ModuleDeps.GathererOfFiles gatherer = new ModuleDeps.GathererOfFiles(false, artifactType);
		deps.doDeepGather(gatherer, new ModuleDeps.RecurseRule() {
			@Override
			public boolean ignore(final ModuleDeps.ModuleDep md) {
				// Dependencies with any load group are skipped, so only ungrouped dependencies and
				// what they reach contribute files.
				return md.loadgroup != null;
			}
		}, Exclude.NONE);

		return gatherer.files;
	}

	/* PATH AND CONVENTIONS */

	private File getGenDirectory(final Scope scope, final String artifactType) {
		// Layout is <intermediate>/gen/<scope name>/<artifactType>, so each type gets its own
		// directory per scope.
		return new File(getIntermediateDirectory(), "gen/" + scope.getName() + "/" + artifactType);
	}

	private File getIntermediateDirectory(final String uniquePath) {
		// Sibling of gen under the same intermediate root, keyed by a caller-chosen path.
		return new File(getIntermediateDirectory(), "int/" + uniquePath);
	}

	@Override
	public long releaseLastModified() {
		return FileUtil.deepLastModified(this.moduleC.getReleaseDirectory());
	}

	@Override
	public ModuleC getCPart() {
		return (ModuleC) super.getCPart();
	}

	private File getExportDirectory(final Scope scope, final String artifactType) {
		// Layout is <release directory>/<scope name>/<artifactType>, so an exported type lives
		// inside the configuration's release tree.
		return new File(this.moduleC.getReleaseDirectory(), scope.getName() + "/" + artifactType);
	}

	@Override
	public void buildRun() throws Exception {
		// Made before any builder runs so export directories can be created beneath it.
		this.moduleC.getReleaseDirectory().mkdirs();

		// Subsuming happens before the chain runs; ModuleC.getClassPath skips subsumed
		// dependencies.
		for (final String artifact : this.moduleC.getReleases().keySet()) {
			this.moduleC.getRelease(artifact).subsumeDependencies(Scope.MAIN);
		}

		// Also stored on the ModuleC, where getBuildChain returns it.
		final BuilderChain chain = getCPart().configureAndParameterizeBuilderChain();
		for (final BuilderInstance b : chain.getBuilders()) {
			// One argument per builder, fixed to MAIN scope and reporting a first build call.
			final ModuleProjectHelper.AbstractBuilderArgument arg = new ModuleProjectHelper.AbstractBuilderArgument(
					this, Scope.MAIN, b) {

				@Override
				public boolean isBuild() {
					return true;
				}

				@Override
				public boolean isFirstCall() {
					return true;
				}

				@Override
				public File getGenDirectory(final String artifactType) {
					// Uses the argument's own scope, which is MAIN here, while getExportDirectory
					// always passes Scope.MAIN.
					return ModuleBuildProject.this.getGenDirectory(this.scope, artifactType);
				}

				@Override
				public File getExportDirectory(final String artifactType) {
					return ModuleBuildProject.this.getExportDirectory(Scope.MAIN, artifactType);
				}

				@Override
				public File getIntermediateDir(final String uniquePath) {
					return ModuleBuildProject.this.getIntermediateDirectory(uniquePath);
				}

				private File getOutputDir(final String artifactType) {
					// A type with no release entry is intermediate and goes to gen; a released
					// type goes straight to the export directory.
					if (ModuleBuildProject.this.moduleC.isIntermediate(artifactType))
						return getGenDirectory(artifactType);
					else
						return getExportDirectory(artifactType);
				}

				@Override
				public File getOutputArtifact(final String artifactType, final boolean alwaysNamed) {
					File export = getOutputDir(artifactType);
					// Named form turns the output directory into a sibling with ".group" appended
					// and puts one file inside it, e.g. <release>/<scope>/java_classes.jar becomes
					// <release>/<scope>/java_classes.jar.group/<filePrefix> plus "." and the
					// FileUtil.fileSuffix result when it is not null.
					if (alwaysNamed) {
						export = new File(export.getParentFile(), export.getName() + ".group");
						final String suffix = FileUtil.fileSuffix(artifactType);
						String f = ModuleBuildProject.this.filePrefix();
						if (suffix != null)
							f += "." + suffix;
						return new File(export, f);
					} else
						return getOutputDir(artifactType);
				}

				@Override
				public IModuleBuildProject getModuleBuildProject() {
					return ModuleBuildProject.this;
				}

			};

			// Each builder's properties are logged as indented "key: value" lines before it runs.
			final IPropertyMap props = arg.getPropertyMap();
			final ILogger logger = arg.getLogger();
			logger.prime();
			logger.setProvisionalHeading("Properties");
			for (final String k : props.listKeys()) {
				final Object v = props.get(k);
				logger.log("    " + k + ": " + v);
			}

			// Builders run one after another in chain order; an exception stops the rest and skips
			// source release.
			b.build(arg);
		}

		final FileFilter filter = this.module.getRepository().getFileFilter();

		// Only source artifact types that also have a release entry are copied; others stay in the
		// source tree.
		for (final String artifactType : this.helper.listSourceArtifacts(Scope.MAIN)) {
			// release source if it is released
			if (this.moduleC.getRelease(artifactType) == null)
				continue;

			final File target = getExportDirectory(Scope.MAIN, artifactType);
			target.mkdirs();

			final File source = getSrcDirectory(Scope.MAIN, artifactType);

			final DorriRia dorriria = this.module.dorriria;
			final ILogger logger = dorriria.logger;

			logger.log("releasing source");
			logger.log("    " + dorriria.formatAsDisplayPath(source));
			logger.log(" -> " + dorriria.formatAsDisplayPath(target));

			// Copies the source directory into the export directory, limited by the repository's
			// file filter.
			FileUtil.copy(source, target, filter);
		}

	}

	@Override
	protected void buildEnd() throws Exception {
		// The superclass end step runs first; the plugin meta file is then copied only when newer.
		super.buildEnd();

		if (this.module.buildPlugin != null) {
			FileUtil.copyToDirIfNewer(this.module.META.getMetaDir().getFile(MetaType.BUILD_PLUGIN),
					getPart().getReleaseDirectory());
		}

	}

	/* ModuleProject IMPL */

	@Override
	public Collection<IModuleProject> getProjectDependencies(final Scope scope) {
		// A LinkedHashSet keeps dependency order and keeps one entry per project object.
		final Collection<IModuleProject> r = new LinkedHashSet<>();
		for (final ModuleDeps.ModuleDep dep : this.moduleC.getDependencies(scope).getModuleDeps()) {
			r.add((IModuleProject) dep.moduleC.getOrCreateBuildProject());
		}
		return r;
	}

	@Override
	public File getReleaseSubDir() {
		return this.moduleC.getReleaseDirectory();
	}

	@Override
	public Collection getReleasedDependencies(final Scope scope) {
		final Collection r = new LinkedHashSet<>();
		for (final ModuleDeps.ModuleDep dep : this.moduleC.getDependencies(scope).getModuleDeps()) {
			// Keeps only dependencies declared with exactly the requested scope, not every
			// dependency listed for it.
			if (dep.scope != scope)
				continue;
			r.add(dep.moduleC.getOrCreateBuildProject());
		}
		return r;
	}

	/* COMPAT */

	@Override
	public IArtifact getProductArtifactDependency(final String role) {
		// Looks up the product artifact for a role among MAIN dependencies only.
		return this.moduleC.getDependencies(Scope.MAIN).getProduct(role);
	}

}
