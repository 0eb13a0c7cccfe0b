/*
 * Models a module checked out into the IDE workspace as a project. Directory and output questions
 * go to the module's project helper, and the export directory is the same as the gen directory.
 * setup runs the base setup, then initialises the Eclipse project. For source-with-build modules
 * it next runs the builder chain's Eclipse builders for each scope and has builders with an
 * Eclipse nature write Eclipse settings, and it commits the Eclipse project last. The dependency
 * queries sort a module's declared dependencies into workspace projects, build projects and
 * gathered artifacts, using the subsumed flag and load groups.
 */
package dorriria.core;

import dorriria.api.IArtifact;
import dorriria.api.IEBuild;
import dorriria.api.IGenConfArgument;
import dorriria.api.IModuleBuildProject;
import dorriria.api.IModuleProject;
import dorriria.api.IModuleWorkspaceProject;
import dorriria.api.common.IElementKey;
import dorriria.api.common.Scope;
import dorriria.api.eclipse.IEclipseProject;
import dorriria.api.log.ILogger;
import dorriria.api.plugin.BuildPluginException;
import dorriria.api.plugin.IPropertyMap;
import dorriria.base.DorriRiaException;
import dorriria.base.Task;
import dorriria.compat.IModuleProjectInCompat;
import dorriria.core.impl.Exclude;
import dorriria.eclipse.EclipseProject;
import dorriria.util.FileUtil;
import dorriria.util.IOUtil;
import dorriria.util.ObjectUtil;
import dorriria.util.tuple.Pair;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class ModuleWorkspaceProject extends WorkspaceElementProject implements IModuleWorkspaceProject, IModuleBuildProject, IModuleProjectInCompat {

    public final Module module;
    public final ModuleC moduleC;
    /**
     * The module's own project helper, taken once at construction. Most path and output queries
     * are passed straight to it.
     */
    private final ModuleProjectHelper helper;
    private final EclipseProject eclipseProject;

    /**
     * The Eclipse project is created last, so module, moduleC and helper are already set when it
     * receives this instance.
     */
    public ModuleWorkspaceProject(ModuleC moduleC) {
        super(moduleC);
        this.moduleC = moduleC;
        this.module = moduleC.element;
        this.helper = module.getProjectHelper();
        this.eclipseProject = new EclipseProject(this);
    }

    public boolean hasOutput(String artifactType) {
        return helper.hasOutput(artifactType);
    }

    public ModuleC getCPart() {
        return (ModuleC) super.getCPart();
    }

    public File getSrcDirectory(Scope scope, String type) {
        return helper.getSrcDirectory(scope, type);
    }

    public String getArtifactPath(String kind, Scope scope, String type) {
        return helper.getSrcFolder(kind, scope, type);
    }

    public Collection<File> getCheckedInArtifacts(Scope s, String type) {
        return ModuleProjectHelper.getCheckedInArtifacts(elementC, s, type);
    }

    public String getJavaVersion() {
        return helper.getJavaVersion();
    }

    @Override
    public IElementKey getKey() {
        return module.key;
    }

    public Collection<String> getLoadGroups(Scope scope) {
        return moduleC.getDependencies(scope).getLoadGroups();
    }

    public boolean isWorkspace() {
        return module.isWorkspace();
    }

    public File getCorespondingBuildDependency(Scope scope, String artifactType, File artifact) {
        return ModuleProjectHelper.getCorespondingBuildDependency(this, scope, artifactType, artifact);
    }

    /**
     * Passing true selects the generated-source folder; getGenDirectory is its only caller here.
     */
    private String getSrcPath(boolean gen, Scope scope, String type) {
        return helper.getSrcFolder(gen, scope, type);
    }

    public ModuleReleaseArtifact getModuleRelease() {
        throw new UnsupportedOperationException();
    }

    public void addIgnores(String... patterns) {
        module.addIgnores(patterns);
    }

    public IEclipseProject asEclipseProject() {
        return eclipseProject;
    }

    public String filePrefix() {
        return null;
    }

    /**
     * The helper gives a relative path, which is resolved against the module's project directory.
     */
    public File getGenDirectory(Scope scope, String artifactType) {
        return new File(module.getProjectDirectory(), getSrcPath(true, scope, artifactType));
    }

    /**
     * In a workspace project, exports go into the gen directory, so a builder's exports and
     * generated files share one location per scope and type.
     */
    public File getExportDirectory(Scope scope, String artifactType) {
        return getGenDirectory(scope, artifactType);
    }

    /** @param alwaysNamed If true, ensures that the result file
     * is always a specific artifact file with an extension matching
     * the artifactType. Never returns a directory of similar ilk. */
    public File getOutputArtifact(final Scope scope, final String artifactType, boolean alwaysNamed) {
        File export = getExportDirectory(scope, artifactType);

        // With alwaysNamed set, the name is filePrefix() followed by a dot and the suffix that
        // FileUtil.fileSuffix gives for the artifact type; the dot is left out when no suffix
        // comes back. Without alwaysNamed the export directory itself is returned.
        if (alwaysNamed) {
            String suffix = FileUtil.fileSuffix(artifactType);
            String fileName = filePrefix();
            if (suffix != null)
                fileName += "." + suffix;
            return new File(export, fileName);
        } else {
            return export;
        }
    }
    /*====================================================*
     * Our own special implementation of setup
     *====================================================*/
    final private static Scope[] CALL_ORDER = new Scope[] {Scope.MAIN, Scope.TEST, Scope.POKE};

    /**
     * Runs the parts of the builder chain that matter to the IDE. Each builder in the first group
     * is built once per scope, with an argument that reports isBuild false and sends export, gen
     * and output lookups to this project's directories for that scope. Each builder in the second
     * group that has an Eclipse nature then writes Eclipse settings.
     */
    private void setupBuilders() throws DorriRiaException, BuildPluginException {
        DorriRia dorriria = module.dorriria;
        BuilderChain chain = getCPart().configureAndParameterizeBuilderChain();

        Pair<Collection<BuilderInstance>, Collection<BuilderInstance>> builders = chain.getBuildersForEclipse();
        for (BuilderInstance b : builders.a) {
            // outer and ModuleWorkspaceProject.this name the same instance; outer is captured so
            // the anonymous argument can call this project's scope-taking methods.
            final ModuleWorkspaceProject outer = this;

            // The scope loop sits inside the builder loop, so a builder finishes MAIN, TEST and
            // POKE before the next builder starts.
            for (Scope s : CALL_ORDER) {
                ModuleProjectHelper.AbstractBuilderArgument arg = new ModuleProjectHelper.AbstractBuilderArgument(this, s, b) {
                    @Override
                    public boolean isBuild() {
                        return false;
                    }

                    @Override
                    public boolean isFirstCall() {
                        // CALL_ORDER[0] is MAIN, so only the MAIN call of each builder is reported
                        // as the first.
                        return scope == CALL_ORDER[0];
                    }

                    @Override
                    public File getExportDirectory(String artifactType) {
                        return outer.getExportDirectory(getScope(), artifactType);
                    }

                    @Override
                    public File getGenDirectory(String artifactType) {
                        return outer.getGenDirectory(getScope(), artifactType);
                    }

                    @Override
                    public File getIntermediateDir(String uniquePath) {
                        // This setup gives builders no intermediate directory; asking for one
                        // throws UnsupportedOperationException.
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public IModuleBuildProject getModuleBuildProject() {
                        return ModuleWorkspaceProject.this;
                    }

                    @Override
                    public File getOutputArtifact(String artifactType, boolean alwaysNamed) {
                        return outer.getOutputArtifact(getScope(), artifactType, alwaysNamed);
                    }
                };

                b.build(arg);
            }
        }

        for (final BuilderInstance b : builders.b) {
            // Builders without an Eclipse nature write no settings.
            if (!b.hasEclipseNature()) continue;

            // Each builder logs under its own sub-logger, named "Eclipse/" followed by the
            // builder's name.
            final ILogger logger = dorriria.logger.newSubLogger("Eclipse/"+b.name());
            // Task.end runs in the finally block, so the task is closed even when settings
            // generation throws.
            Task.start("Gen eclipse settings", b, logger);
            try {
                b.generateEclipseProjectSettings(new IGenConfArgument() {
                    public IModuleWorkspaceProject getModuleWorkspaceProject() {
                        return ModuleWorkspaceProject.this;
                    }

                    public ILogger getLogger() {
                        return logger;
                    }

                    public IEBuild getDorriRia() {
                        return dorriria;
                    }

                    public IPropertyMap getPropertyMap() {
                        // The builder's own property map is handed through, so settings generation
                        // sees that builder's configuration.
                        return b.props;
                    }
                });
            } finally {
                Task.end(b);
            }
        }

    }

    /**
     * The order matters: the Eclipse project is initialised before the builders run and committed
     * only after all of them. A module that is not source-with-build gets only the init and the
     * commit.
     */
    @Override
    /** Sets up all the local gen/ directory stuff. */
    public void setup() throws Exception {
        super.setup();
        eclipseProject.init();
        if (module.isSourceWithBuild()) {
            setupBuilders();
        }
        eclipseProject.commit();
    }

    @Override
    public void unsetup() throws Exception {
        // After the base teardown, the project's gen directory and its .classpath file are
        // removed.
        super.unsetup();
        // FIXME: Hardcoded
        FileUtil.deleteDir(module.PROJECT.getFile("gen"));
        module.PROJECT.getFile(".classpath").delete();
    }

    @Override
    public String readProjectFile(String path) throws IOException {
        return IOUtil.fileToString(getProjectFile(path));
    }

    @Override
    public void writeProjectFile(String path, String text) throws IOException {
        File f = getProjectFile(path);
        // Logging goes through the logger of the current task that Task.expect() returns, and the
        // target appears as a display path.
        ILogger logger = Task.expect().logger;
        logger.log(" gen -> "+module.dorriria.formatAsDisplayPath(f));
        IOUtil.stringToFile(text, f);
    }

    public File getReleaseSubDir() {
        return null;
    }

    /**
     * Returns build projects for direct dependencies in the scope that have no Eclipse project and
     * are not subsumed. The LinkedHashSet keeps declaration order and drops repeats.
     */
    public Collection getReleasedDependencies(Scope scope) {
        Collection r = new LinkedHashSet();
        for (ModuleDeps.ModuleDep pd : ((ModuleC)elementC).getDependencies(scope).getModuleDeps()) {
            if (pd.moduleC.eclipse == null && !pd.subsumed)
                r.add(pd.moduleC.getOrCreateBuildProject());
        }
        return r;
    }

    @SuppressWarnings("unchecked")
    public Collection<IModuleProject> getProjectDependencies(Scope scope) {
        Collection<IModuleProject> r = new LinkedHashSet();
        for (ModuleDeps.ModuleDep dep : ((ModuleC)elementC).getDependencies(scope).getModuleDeps()) {
            if (dep.moduleC.eclipse != null) {
                r.add((IModuleProject) dep.moduleC.eclipse);
                continue;
            }
            if (dep.subsumed) {
                // skip
                continue;
            }
            r.add((IModuleProject) dep.moduleC.getOrCreateBuildProject() );
        }
        return r;
    }

    /**
     * Gathers files of the artifact type across MAIN dependencies, recursively. The recursion rule
     * ignores any dependency that has a load group, and whether to continue is left to
     * DEFAULT_CONT.
     */
    public Collection<File> getBuildArtifactDependencies(String artifactType) {
        ModuleDeps deps = (ModuleDeps) elementC.getDependencies(Scope.MAIN);
        ModuleDeps.GathererOfFiles gatherer = new ModuleDeps.GathererOfFiles(true, artifactType);
        gatherer.setContinueRule(new ModuleDeps.RecurseRule() {
            @Override public boolean ignore(ModuleDeps.ModuleDep md) {
                return DEFAULT_CONT.ignore(md);
            }
        });
        deps.doDeepGather(gatherer, new ModuleDeps.RecurseRule() {
            @Override public boolean ignore(ModuleDeps.ModuleDep md) {
                return md.loadgroup != null;
            }
        }, Exclude.NONE);

        return gatherer.files;
    }

    /**
     * Keeps only direct dependencies that are workspace modules and whose load group equals the
     * given one by ObjectUtil.areEqual, and returns their Eclipse projects.
     */
    public Collection<IModuleWorkspaceProject> getIDESetupProjectDependencies(Scope scope, String loadgroup) {
        Set<IModuleWorkspaceProject> r = new LinkedHashSet();
        for (ModuleDeps.ModuleDep pd : moduleC.getDependencies(scope).getModuleDeps()) {
            if (pd.isWorkspace() && ObjectUtil.areEqual(pd.loadgroup, loadgroup)) {
                r.add((IModuleWorkspaceProject) pd.moduleC.eclipse);
            }
        }
        return r;
    }

    /**
     * Workspace modules are left out at both levels. They are ignored during recursion and not
     * used by the continue rule, so only non-workspace artifacts in the requested load group are
     * gathered. A dependency in another load group is ignored even if it is not a workspace
     * module.
     */
    public void gatherDependencies(Scope scope, final String loadgroup, ModuleDeps.Gatherer gatherer) {
        ModuleDeps deps = (ModuleDeps) elementC.getDependencies(scope);

        gatherer.setContinueRule(new ModuleDeps.RecurseRule() {
            @Override public boolean ignore(ModuleDeps.ModuleDep md) {
                return DEFAULT_CONT.ignore(md);
            }
            @Override public boolean use(ModuleDeps.ModuleDep md) {
                return !md.isWorkspace();
            }
        });

        deps.doDeepGather(
            gatherer,
            new ModuleDeps.RecurseRule() {
                @Override public boolean ignore(ModuleDeps.ModuleDep md) {
                    if (!ObjectUtil.areEqual(loadgroup, md.loadgroup))
                        return true;
                    if (md.isWorkspace())
                        return true; // always ignore workspace modules
                    return false;
                }

                @Override public boolean use(ModuleDeps.ModuleDep md) {
                    return !md.isWorkspace();
                }

            },
            Exclude.NONE
        );
    }

    @SuppressWarnings("unchecked")
    public Collection<Artifact.Module> getIDESetupArtifactDependencies(Scope scope, String loadgroup) {
        ModuleDeps.GathererOfReleases gatherer = new ModuleDeps.GathererOfReleases();
        gatherDependencies(scope, loadgroup, gatherer);
        return gatherer.getModules();
    }

    public Collection<File> getIDESetupArtifactDependencies(Scope scope, String loadgroup, String artifactType) {
        ModuleDeps.GathererOfFiles gatherer = new ModuleDeps.GathererOfFiles(true, artifactType);
        gatherDependencies(scope, loadgroup, gatherer);
        return gatherer.files;
    }

    /**
     * The product artifact is looked up by role among the MAIN-scope dependencies only.
     */
    public IArtifact getProductArtifactDependency(String role) {
        ModuleDeps deps = moduleC.getDependencies(Scope.MAIN);
        return deps.getProduct(role);
    }

}
