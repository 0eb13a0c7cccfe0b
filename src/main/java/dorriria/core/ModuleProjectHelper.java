/*
 * Answers module-specific layout questions for a module project. Source and generated folders
 * follow one of two layouts: src_<scope> when src_main or src_poke exists, else
 * src/<scope>/<type>. The helper lists source artifacts, finds checked-in files among
 * dependencies, and maps a jar seen by the IDE back to the matching build release or source
 * folder. AbstractBuilderArgument gives builder plugins the module's configuration, logger,
 * properties, input directories and archive names, with its context captured at construction.
 */
package dorriria.core;

import dorriria.api.IModuleBuildProject;
import dorriria.api.common.Scope;
import dorriria.api.log.ILogger;
import dorriria.api.plugin.BuildPluginException;
import dorriria.api.plugin.IPropertyMap;
import dorriria.base.DorriRiaException;
import dorriria.compat.BuilderSignature;
import dorriria.compat.IBuilderArgumentInCompat;
import dorriria.core.conf.ConfMapping;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.util.NameTemplate;
import dorriria.util.CollectionUtil;
import dorriria.util.FileUtil;
import dorriria.version.DorriRiaVersion;
import dorriria.xml.ModXml;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleProjectHelper extends ProjectHelper {
  abstract static class AbstractBuilderArgument implements IBuilderArgumentInCompat {
    final String filePrefix;
    final Project project;
    final ModuleC cModule;
    final Module module;
    final String builderName;
    final IPropertyMap props;
    final Scope scope;

    /**
     * The casts require the project to be an IModuleBuildProject whose element is a ModuleC;
     * anything else throws ClassCastException here.
     */
    AbstractBuilderArgument(final Project project, final Scope scope, BuilderInstance bi) throws BuildPluginException, DorriRiaException {
      this.filePrefix = ((IModuleBuildProject) project).filePrefix();
      this.project = project;
      this.cModule = (ModuleC) project.elementC;
      this.module = cModule.element;
      this.builderName = bi.name();
      this.props = bi.props;
      this.scope = scope;
    }

    public Map<String, String> getConfs() {
      // A copy is returned, so a builder can change the map without touching the module's
      // configuration.
      return new HashMap<String, String>(this.cModule.getConfiguration().asMap());
    }

    public DorriRiaVersion getTargetVersion() {
      return module.META.expectMainXml().getDorriRiaVersion();
    }

    public abstract File getExportDirectory(String artifactType);

    public DorriRia getDorriRia() {
      return module.dorriria;
    }

    public ILogger getLogger() {
      // Each call makes a new sub-logger, named after the builder as "Builder/<name>".
      return getDorriRia().logger.newSubLogger("Builder/" + builderName);
    }

    public IPropertyMap getPropertyMap() {
      return this.props;
    }

    public Scope getScope() {
      return this.scope;
    }

    public List<File> getInputDirs(final String artifactType) {
      final List<File> r = new ArrayList<File>(2);
      final ModuleProjectHelper phelper = module.getProjectHelper();
      // The "src" kind lets the folder follow the detected layout, giving for example src_<scope>
      // or src/<scope>/<type>.
      File srcDir = project.getProjectFile(phelper.getSrcFolder("src", scope, artifactType));
      if (srcDir.exists())
        r.add(srcDir);

      final File genDir = getGenDirectory(artifactType);
      // The source directory comes before the generated one. Either is left out when it does not
      // exist on disk, so the list can be empty.
      if (genDir != null && genDir.exists())
        r.add(genDir);
      return r;
    }

    public Collection<File> getCheckedInArtifacts(String type) {
      // Gathers checked-in files of this type from the dependencies of the builder's scope,
      // including those the parent scopes declare.
      return ModuleProjectHelper.getCheckedInArtifacts(cModule, scope, type);
    }

    public String getArchiveName(String suffix) {
      try {
        // The name is the module's full name, then the template parts for confs and version, then
        // the suffix. It is applied to a model built from the module version and configuration.
        NameTemplate nt = NameTemplate.parse(module.key.fullname() + "{-|confs}{-|version}." + suffix);
        return nt.apply(DorriRiaUtil.newNameTemplateModel(module.key.version, cModule.getConfiguration()));
      }
      catch (DorriRiaException e) {
        // Template errors are turned into an unchecked Error, so callers need not handle
        // DorriRiaException.
        throw new Error(e);
      }
    }

    public FileFilter getFileFilter() {
      // The filter comes from the repository of the project's element.
      return project.elementC.element.getRepository().getFileFilter();
    }
  }

  private final Module module;

  ModuleProjectHelper(final Module module) throws DorriRiaException {
    super(module);
    this.module = module;
  }

  /**
   * Null means the layout has not been checked yet. The answer is cached after the first check, so
   * a src_main folder created later is not noticed by this helper.
   */
  private Boolean singleFolderLayout = null;

  private boolean isSingleFolderLayout() {
    if (singleFolderLayout == null) {
      singleFolderLayout = new File(module.getProjectDirectory(), "src_main").exists() ||
          new File(module.getProjectDirectory(), "src_poke").exists();
    }
    return singleFolderLayout;
  }

  /**
   * Drops names that start with a dot, so hidden entries are not taken as source artifacts.
   */
  private static final FilenameFilter FILTER_HIDDEN = new FilenameFilter() {
    public boolean accept(final File dir, final String name) {
      return !name.startsWith(".");
    }
  };

  public Collection<String> listSourceArtifacts(final Scope scope) {
    // In the single-folder layout the artifact names come from the main XML and the scope is not
    // used.
    if (isSingleFolderLayout()) {
      final List<String> r = new ArrayList<String>();
      for (ModXml.Artifact a : module.getMETA().expectMainXml().artifacts) {
        r.add(a.name);
      }

      return r;
    }

    // Otherwise each non-hidden entry under src/<scope> is an artifact name; a src/main holding
    // "a" and ".svn" gives {"a"}. A missing directory gives an empty set.
    final File dir = new File(module.getProjectDirectory(), "src/" + scope);
    if (dir.isDirectory()) {
      return CollectionUtil.newSet(dir.list(FILTER_HIDDEN));
    }
    return CollectionUtil.EMPTY_SET;
  }

  public boolean hasOutput(String artifactType) {
    // Checks only the artifacts declared in the main XML, whichever layout is in use.
    for (ModXml.Artifact a : module.getMETA().expectMainXml().artifacts) {
      if (artifactType.equals(a.name))
        return true;
    }
    return false;
  }

  public File getSrcDirectory(final Scope scope, String type) {
    return new File(module.getProjectDirectory(), getSrcFolder(false, scope, type));
  }

  public String getSrcFolder(boolean gen, final Scope scope, String type) {
    return getSrcFolder(gen ? "gen" : "src", scope, type);
  }
  
  public String getSrcFolder(String kind, final Scope scope, String type) {
    // With kind "gen" and type t this gives gen_<scope> in the single-folder layout, else
    // gen/<scope>/t.
    return isSingleFolderLayout() ? kind + "_" + scope
        : kind + "/" + scope + "/" + type;
  }

  public static File getCorespondingBuildDependency(ModuleWorkspaceProject project, Scope scope, final String artifactType, File jar) {
    // Searches the IDE-setup dependencies of the scope for the artifact whose files include jar.
    // The first artifact that resolves decides the result.
    Collection<Artifact.Module> artifacts = project.getIDESetupArtifactDependencies(scope, null);
    for (Artifact.Module artifact : artifacts) {
      for (File f : artifact.getArtifactFiles()) {
        if (jar.equals(f)) {
          Artifact.Module r = artifact.getElementC().getRelease(artifactType);
          if (r != null) {
            Collection<File> fs = r.getArtifactFiles();
            // A release with no files ends the search at once with null.
            if (fs.size() == 0)
              return null;
            if (fs.size() > 1) {
              // Find corresponding file in grouped release
              String filename = FileUtil.removeSuffix(jar.getName());
              String suffix = FileUtil.fileSuffix(artifactType);
              if (suffix != null)
                filename += "." + suffix;
              File attempt = FileUtil.canonicalFile(new File(jar.getParentFile(), "../" + artifactType + ".group/" + filename));
              if (fs.contains(attempt))
                return attempt;
            }
            return (fs.iterator().next());
          }
          else {
            ModuleC moduleC = artifact.getElementC();
            // With no release of the requested type, the target module's MAIN source folder is
            // used if it exists; otherwise the search goes on.
            ModuleBuildProject bproject = (ModuleBuildProject) moduleC.getOrCreateBuildProject();
            File srcDir = bproject.getSrcDirectory(Scope.MAIN, artifactType);
            if (srcDir != null && srcDir.exists())
              return srcDir;
          }
        }
      }
    }
    return null;
  }

  /**
   * Search dependencies for <code>type</code> checkedin artifacts
   */
  public static Collection<File> getCheckedInArtifacts(final ElementC cElement, final Scope s, String type) {
    // The cast requires the element's dependencies to be ModuleDeps. The checked-in deps include
    // those inherited from parent scopes.
    final ModuleDeps mcdeps = (ModuleDeps) cElement.getDependencies(s);
    final Iterable<ModuleDeps.CheckedInDep> deps = mcdeps.getCheckedInDeps();
    final Collection<File> r = new ArrayList<File>();
    for (final ModuleDeps.CheckedInDep d : deps) {
      // A null type accepts every checked-in dep. Mismatches are dropped and logged only in
      // verbose mode.
      if (type == null || type.equals(d.type)) {
        r.add(d.getFile());
      }
      else {
        final DorriRia dorriria = cElement.element.dorriria;
        if (dorriria.isVerbose()) {
          dorriria.log("  [ignoring checkedin] " + type + "!=" + d.type + ": ");
          dorriria.log("      " + d);
        }
      }
    }
    return r;
  }

  public String getJavaVersion() {
    return module.getJavaVersion();
  }

  @Override
  public BuilderDef newBuildPluginDef(Module module, ConfMapping mapping, List props) {
    // The signature comes from the module passed in, not from the module this helper was built
    // for.
    BuilderSignature signature = module.buildPlugin.getBuilderDef();
    return new BuilderDef(module, mapping, signature, props);
  }

}
