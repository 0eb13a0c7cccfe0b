/*
 * Represents one configuration of a Module, deriving its release directory and list of releases.
 * It holds per-scope dependencies that are each set once, builds the builder chain that
 * ModuleBuildProject runs, and handles build-plugin instantiation and registration. A plugin
 * instance is created lazily on the compiled configuration and cached, and a sentinel records a
 * failed attempt. getClassPath walks MAIN dependencies for java_classes.jar files and leaves out
 * subsumed, load-grouped and API/compat modules. It then adds the module's own jar and returns the
 * result as absolute paths.
 */
package dorriria.core;

import dorriria.api.common.Scope;
import dorriria.api.log.ILogger;
import dorriria.api.plugin.AbstractAssembler;
import dorriria.api.plugin.AbstractBuilder;
import dorriria.base.BuildPluginType;
import dorriria.base.DorriRiaException;
import dorriria.core.conf.ConfMap;
import dorriria.core.impl.ConfKey;
import dorriria.core.impl.Exclude;
import dorriria.util.CollectionUtil;
import dorriria.xml.ModXml;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModuleC extends ElementC<Module, Artifact.Module> {

	/**
	 * Stored in pluginInstance after a failed attempt, so later calls fail at once with "Broken
	 * plugin" instead of retrying.
	 */
	private static final Object FAILED_PLUGIN_INSTANTIATION = new Object();

	private final DorriRia dorriria;
	/**
	 * Null until configureAndParameterizeBuilderChain runs; each call replaces it.
	 */
	private BuilderChain buildChain;

	/**
	 * One entry per scope, normally set once through setDependencies; an unset scope reads as
	 * null.
	 */
	private Map<Scope, ModuleDeps> dependenciesMap = new HashMap<>();

	/**
	 * Null means no instance yet; a null result from instantiateBuildPlugin leaves it null, so the
	 * next call tries again.
	 */
	private Object pluginInstance;

	public ModuleC(final Module module, final ConfKey subKey, final ConfMap configurationSelected) {
		super(module, subKey, configurationSelected);
		this.dorriria = module.dorriria;
	}

	public Module getModule() {
		return this.element;
	}

	@Override
	public Artifact.Module getRelease(final String artifact) {
		return super.getRelease(artifact);
	}

	@Override
	public ModuleBuildProject newBuildProject() {
		return new ModuleBuildProject(this);
	}

	@Override
	public ModuleWorkspaceProject newEclipseProject() {
		return new ModuleWorkspaceProject(this);
	}

	@Override
	public ModuleWorkspaceProject getWorkspaceProject() {
		return (ModuleWorkspaceProject) this.eclipse;
	}

	private Artifact.Module newRelease(final String artifact) {
		String filepart = artifact;
		// For 0.7 modules the java_classes.jar release keeps its artifact name but uses the file
		// part "java.classes.jar".
		if ("java_classes.jar".equals(artifact) && is0_7()) {
			filepart = "java.classes.jar";
		}
		return getModule().getMETA().newModuleRelease(this, artifact, filepart, Scope.MAIN, getReleaseDirectory());
	}

	@Override
	public File getReleaseFile() {
		return getReleaseDirectory();
	}

	public File getReleaseDirectory() {
		// Each configuration gets its own subdirectory, named by the configuration, under the
		// module's release directory.
		return new File(getPart().getReleaseDirectory(), getConfiguration().asDirectoryName());
	}

	@Override
	public List<Artifact.Module> listReleases() {

		final ModuleC compiled = getCompiled();
		// For a plugin module this delegates to the default configuration, so every configuration
		// shares one release list.
		if (this != compiled)
			return compiled.listReleases();

		// 0.7 modules have exactly one release and do not read the main XML.
		if (is0_7()) {
			return CollectionUtil.newList(newRelease("java_classes.jar"));
		}

		final ModXml.DorririaModule meta = getModule().getMETA().expectMainXml();
		// One release per artifact declared in the main XML, in declaration order.
		final List<Artifact.Module> r = new ArrayList<>(meta.artifacts.size());
		for (final ModXml.Artifact a : meta.artifacts) {
			r.add(newRelease(a.name));
		}
		return r;
	}

	/**
	 * The chain set by configureAndParameterizeBuilderChain, or null before it
	 * has been called.
	 */
	public BuilderChain getBuildChain() {
		return this.buildChain;
	}

	@Override
	public ModuleDeps getDependencies(final Scope scope) {
		return this.dependenciesMap.get(scope);
	}

	public ModuleDeps expectDependencies(final Scope scope) {
		final ModuleDeps r = getDependencies(scope);
		if (r == null) {
			// Thrown as an Error, not a DorriRiaException, so callers that catch only exceptions
			// do not handle it.
			throw new Error("Depedencies not initialised " + scope + " for " + this);
		}
		return r;
	}

	public void setDependencies(final Scope scope, final ModuleDeps deps) {
		// The check runs only with assertions enabled; without them a second call replaces the
		// earlier entry.
		assert !this.dependenciesMap.containsKey(scope);
		this.dependenciesMap.put(scope, deps);
	}

	public AbstractAssembler asAssembler() throws DorriRiaException {
		return (AbstractAssembler) instantiatePlugin();
	}

	public AbstractBuilder asBuilder() throws DorriRiaException {
		return (AbstractBuilder) instantiatePlugin();
	}

	public BuilderChain configureAndParameterizeBuilderChain() throws DorriRiaException {
		final ModuleProjectHelper phelper = this.element.getProjectHelper();
		final DorriRiaContextOfXml bcontext = phelper.contextOfBuild;

		// A module without module-build.xml gets an empty chain.
		final Map<Object, ? extends ModXml.Builder> builderXmls = getModule().isSourceWithBuild()
				? getModule().getProject().getMETA().getBuildDependencies(getSubKey())
				: new HashMap<Object, ModXml.Builder>();

		final List<BuilderInstance> builders = new ArrayList<>(builderXmls.size());

		// Builders join the chain in the map's iteration order, and that order decides which
		// earlier builders feed an input-less one.
		for (final Object localKey : builderXmls.keySet()) {
			final BuilderDef builderDef = (BuilderDef) bcontext.expectBuildPluginDefByLocalKey(localKey);
			final BuilderInstance builderInstance;
			// Example: with builder A outputting {x} and builder B outputting {y} before it, a
			// builder with null inputs is instantiated with {x, y}.
			if (builderDef.signature.inputs == null) {
				// no declared inputs: take the outputs of all previous builders
				final Set<String> inputs = new HashSet<>();
				for (final BuilderInstance previous : builders) {
					inputs.addAll(previous.signature.outputs);
				}
				builderInstance = builderDef.instantiate(getConfiguration(), inputs);
			} else {
				builderInstance = builderDef.instantiate(getConfiguration());
			}

			builders.add(builderInstance);
		}

		this.buildChain = new BuilderChain(builders);
		return this.buildChain;
	}

	public boolean isIntermediate(final String artifactType) {
		// A type is intermediate exactly when it has no release entry.
		return !getReleases().keySet().contains(artifactType);
	}

	@Override
	public ModuleC getCompiled() {
		final Module module = this.element;
		// Plugin modules compile through their default configuration, so plugin state lives there.
		if (module.isPlugin())
			return (ModuleC) module.getDefault();
		return this;
	}

	public Object instantiatePluginInner() throws DorriRiaException {
		if (this.pluginInstance == null) {
			try {
				this.pluginInstance = instantiateBuildPlugin();
			} catch (final Throwable e) {
				this.pluginInstance = FAILED_PLUGIN_INSTANTIATION;
				throw DorriRiaException.newPluginProblem("Unable to register plugin: " + this.key, e);
			}
		}
		if (this.pluginInstance == FAILED_PLUGIN_INSTANTIATION)
			throw DorriRiaException.newPluginProblem("Broken plugin: " + this.key);

		return this.pluginInstance;
	}

	public Object instantiatePlugin() throws DorriRiaException {
		// Routed through the compiled configuration so all configurations of a plugin share one
		// cached instance.
		return getCompiled().instantiatePluginInner();
	}

	public void registerRelease() throws DorriRiaException {
		// Only system plugins are registered here, with the MAIN classpath; a failure is logged as
		// a warning and does not propagate.
		if (this.element.isPlugin()) {
			try {

				final BuildPluginType type = this.element.buildPlugin.getType();
				if (type.isSystemPlugin()) {
					final Collection<String> classpath = getClassPath(Scope.MAIN);
					if (classpath.size() == 0)
						throw DorriRiaException.newInternalError("Empty classpath!");

					this.dorriria.PLUGINS.registerSystemPlugin(this, classpath);

				}

			} catch (final Exception e) {
				this.dorriria.logger.warn("Unable to register plugin: " + this.key, e);
			}
		}

	}

	public Object instantiateBuildPlugin() throws DorriRiaException {
		if (this.element.isPlugin()) {
			final BuildPluginType type = this.element.buildPlugin.getType();
			// System plugins are not instantiated here; null is returned for them and for modules
			// that are not plugins.
			if (type.isSystemPlugin())
				return null;

			final Collection<String> classpath = getClassPath(Scope.MAIN);
			if (classpath.size() == 0)
				throw DorriRiaException.newInternalError("Empty classpath!");

			// Instantiated against the API class loader with the gathered classpath entries.
			return this.element.buildPlugin.instantiate(this.dorriria, this.dorriria.apiClassLoader, classpath);
		}
		return null;

	}

	private void logPluginPath(final Collection<String> elements) {
		final ILogger logger = this.dorriria.logger;
		logger.log("plugin runtime path for '" + this.key + "': ");
		for (final String s : elements) {
			logger.log("    " + this.dorriria.formatAsDisplayPath(new File(s)));
		}
	}

	/**
	 * Excludes dorriria modules matching "api.*" and "compat" from plugin classpaths, both when
	 * recursing and when matching keys.
	 */
	public static final Exclude NOAPI;
	static {
		NOAPI = Exclude.newExclude(//
				new Exclude.Rule("dorriria", "api.*", null, null, null)//
				, new Exclude.Rule("dorriria", "compat", null, null, null)//

		);
	}

	public Collection<String> getClassPath(final Scope scope) throws DorriRiaException {

		// Fails if the module has no java_classes.jar release, since its own jar is a required
		// classpath entry.
		final Artifact.Module release = getRelease("java_classes.jar");
		if (release == null)
			throw DorriRiaException.newPluginProblem(
					"Build plugin " + this.key + " does not have a java_classes.jar artifact");

		final ModuleDeps mcdeps = getDependencies(Scope.MAIN);
		final ModuleDeps.GathererOfFiles gatherer = new ModuleDeps.GathererOfFiles(false, "java_classes.jar");
		// The same rule serves as the continue rule and the recurse rule, and NOAPI is passed as
		// the exclude, so filtered modules are neither collected nor walked through.
		final ModuleDeps.RecurseRule rule = new ModuleDeps.RecurseRule() {
			@Override
			public boolean ignore(final ModuleDeps.ModuleDep md) {
				if (md.subsumed)
					return true;

				if (md.loadgroup != null)
					return true;

				if (NOAPI.match(md.key))
					return true;

				return false;
			}
		};
		gatherer.setContinueRule(rule);
		mcdeps.doDeepGather(gatherer, rule, NOAPI);

		// The module's own jar is added after the dependency walk.
		gatherer.add(release);

		// Converting to absolute paths in a LinkedHashSet keeps gather order and drops repeated
		// paths.
		final Set<String> elements = new LinkedHashSet<>(gatherer.files.size());

		for (final File f : gatherer.files) {
			elements.add(f.getAbsolutePath());
		}

		if (this.dorriria.isDEBUG() || this.dorriria.isVerbose()) {
			logPluginPath(elements);
		}
		return elements;

	}

}
