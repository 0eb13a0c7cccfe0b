/*
 * Holds one module's dependencies for one scope as module, checked-in, system and product entries,
 * and walks them to collect build inputs. Each instance links to the instance for the parent
 * scope. The getters for module, checked-in and system deps return the parent's entries followed
 * by this scope's own. Load groups are copied from the parent once, at construction. doDeepGather
 * recurses through each module dep's main-scope dependencies and feeds a Gatherer subclass that
 * collects releases, files or workspace projects. getProduct searches the same graph for a product
 * with a given role.
 */
package dorriria.core;

import dorriria.api.IArtifact;
import dorriria.api.IModuleWorkspaceProject;
import dorriria.api.common.Scope;
import dorriria.base.DorriRiaException;
import dorriria.core.impl.Exclude;
import dorriria.core.impl.KeyE;
import dorriria.util.CollectionUtil;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ModuleDeps extends ElementDeps {
  public final ModuleDeps parent;
  public final Module module;
  public final Scope scope;
  /**
   * Keyed by the product dep's key, which getProduct looks up as a role name. Only this scope's
   * products are held here; the parent's are not merged in.
   */
  public final Map<String, ProductDeps.ProductDep> products = new HashMap<String, ProductDeps.ProductDep>();
  
  /**
   * Parent groups are copied in the constructor, so a load group the parent gains later is not
   * seen here. addModule adds the load group of each module dep given to it.
   */
  private final Set<String> groups = new HashSet<String>();
  /**
   * Insertion-ordered, so gathering follows declaration order. A second dep with an equal key
   * replaces the first but keeps the first one's position.
   */
  private final Map<KeyE, ModuleDep> elements = new LinkedHashMap<KeyE, ModuleDep>();
  private final Map<KeyE, CheckedInDep> checkedIns = new LinkedHashMap<KeyE, CheckedInDep>();
  private final Map<KeyE, SystemDep> systems = new LinkedHashMap<KeyE, SystemDep>();

  public ModuleDeps(final ModuleC moduleC, final Scope scope, final ModuleDeps parent) {
    this.module = moduleC.element;
    this.scope = scope;
    this.parent = parent;

    if (parent != null) {
      // add loadgroups from parent
      this.groups.addAll(parent.groups);
    }

    // Together the two asserts require a parent ModuleDeps exactly when the scope has a parent
    // scope.
    assert scope.getParent() != null || parent == null;
    assert scope.getParent() == null || parent != null;
  }

  public Collection<String> getLoadGroups() {
    return groups;
  }

  /**
   * Recursing up the parent chain puts the root scope's deps first. A key declared at two levels
   * appears twice, because the levels are concatenated, not merged.
   */
  public Iterable<ModuleDep> getModuleDeps() {
    if (parent == null) {
      return elements.values();
    }
    return CollectionUtil.concat(parent.getModuleDeps(), elements.values());
  }

  public Iterable<CheckedInDep> getCheckedInDeps() {
    if (parent == null) {
      return checkedIns.values();
    }
    return CollectionUtil.concat(parent.getCheckedInDeps(), checkedIns.values());
  }

  public Iterable<SystemDep> getSystemDeps() {
    if (parent == null) {
      return systems.values();
    }
    return CollectionUtil.concat(parent.getSystemDeps(), systems.values());
  }

  // -----------------------------------------------------------
  // modifications

  public void addModule(ModuleDep dep) {
    if (dep.loadgroup != null)
      this.groups.add(dep.loadgroup);
    this.elements.put(dep.key, dep);
  }

  public void addCheckedIn(CheckedInDep dep) {
    this.checkedIns.put(dep.key, dep);
  }

  public void addSystem(SystemDep dep) {
    this.systems.put(dep.key, dep);
  }


  public void addProduct(ProductDeps.ProductDep dep) {
    this.products.put(dep.key, dep);
  }

  @Override
  public long lastModified() throws DorriRiaException {
    long r = Long.MIN_VALUE;
    for (final ModuleC m : builders.values()) {
      r = Math.max(r, m.lastModification(Scope.MAIN));
    }
    // Only this level's direct module deps count, not the parent's. Each is read in MAIN scope
    // whatever scope it was declared in.
    for (final ModuleDep pd : elements.values()) {
      r = Math.max(r, pd.moduleC.lastModification(Scope.MAIN));
    }
    for (final CheckedInDep cid : checkedIns.values()) {
      // File.lastModified gives 0 for a missing file, so an absent checked-in jar never raises the
      // result. System deps are not counted at all. With nothing to inspect, the result stays
      // Long.MIN_VALUE.
      r = Math.max(r, cid.getFile().lastModified());
    }
    return r;
  }

  public Map<KeyE, AbstractDep> getAll() {
    Map<KeyE, AbstractDep> r = new HashMap<KeyE, AbstractDep>();
    // Only this level's module deps are returned, as a fresh map; checked-in deps, system deps and
    // parent entries are left out.
    r.putAll(elements);
    return r;
  }

  // -----------------------------------------------------------------------

  abstract static class AbstractDep {
    public final Scope scope;
    public final KeyE key;

    AbstractDep(final Scope scope, final KeyE key) {
      this.scope = scope;
      this.key = key;
    }
  }

  // ==========================================

  public static class ModuleDep extends AbstractDep {
    public final ModuleC moduleC;
    public final boolean subsumed;
    public final String loadgroup;
    public final Exclude exclude;

    public ModuleDep(final Scope scope, final ModuleC cElement, final boolean subsumed, final String loadgroup, final Exclude exclude) {
      // The dep's key comes from the target module's own part key, so two deps on the same module
      // share a key and replace each other in the elements map.
      super(scope, cElement.getPart().key);
      this.moduleC = cElement;
      this.subsumed = subsumed;
      this.loadgroup = loadgroup;
      this.exclude = exclude;
      // A non-null exclude is required because doDeepGather unions it into the exclude passed to
      // the next level.
      assert exclude != null;
    }

    public ModuleDeps getDependencies() {
      // Always MAIN scope, whatever scope this dep was declared in, so recursion follows only the
      // targets' main dependencies.
      return moduleC.getDependencies(Scope.MAIN);
    }

    public Artifact.Module getRelease(String artifact) {
      return moduleC.getCompiled().getRelease(artifact);
    }

    public Collection<File> getArtifactFiles(final boolean fromWorkspace, final String artifactType) {
      final File r;
      // With fromWorkspace set and a workspace target, the workspace project's output artifact is
      // used. It gives an empty list until that file exists on disk. Otherwise the compiled
      // release of that type is used, and the list is empty when there is no such release.
      if (fromWorkspace && moduleC.element.isWorkspace()) {
        r = (moduleC.getWorkspaceProject().getOutputArtifact(Scope.MAIN, artifactType, false));
        if (!r.exists())
          return CollectionUtil.EMPTY_LIST;
        return CollectionUtil.newList(r);
      }
      final Artifact.Module mr = getRelease(artifactType);
      if (mr == null)
        return CollectionUtil.EMPTY_LIST;
      return mr.getArtifactFiles();
    }

    public boolean isWorkspace() {
      return moduleC.eclipse != null;
    }

    @Override
    public String toString() {
      return "subsumed=" + subsumed + " " + moduleC;
    }
  }

  /**
   * An inner class rather than a static one, because getFile needs the enclosing ModuleDeps'
   * module to find the project directory. The key is unversioned and built from the checked-in
   * name.
   */
  public class CheckedInDep extends AbstractDep {
    String type;

    public CheckedInDep(final Scope scope, final String name, final String type) {
      super(scope, KeyE.newUnversioned("checkedin", null, name));
      this.type = type;
    }

    File getFile() {
      // Resolves to <projectDir>/checkedin/<name> without checking that the file exists.
      final File dir = new File(module.getProjectDirectory(), "checkedin");
      return new File(dir, key.name);
    }
  }

  public class SystemDep extends AbstractDep {
    public SystemDep(final Scope scope, final String name, final String tag) {
      // The key is tagged with the given tag and built from the system name. Like CheckedInDep,
      // this is an inner class so that getFile can reach the module's settings.
      super(scope, KeyE.newTagged(null, "system", "system", name, tag));
    }

    public String name() {
      return this.key.name;
    }

    /**
     * returns file for requested artifact type (or null if unknown)
     */
    public File getFile(final String artifactType) {
      // Only the java.jdk.tools system dep asked for java_classes.jar resolves, and then only when
      // the setting property of the same name is set. Every other combination gives null.
      if ("java_classes.jar".equals(artifactType) && "java.jdk.tools".equals(name())) {
        final String prop = module.dorriria.getSettingProp("java.jdk.tools");
        if (prop != null)
          return new File(prop);
      }
      return null;

    }
  }

  // -----------------------------------------------------------------------

  public static abstract class RecurseRule {
    /**
     * The rule used below the first level by default. It skips deps marked subsumed and deps that
     * belong to a load group, along with everything beneath them.
     */
    protected static final RecurseRule DEFAULT_CONT = new RecurseRule() {
      @Override
      public boolean ignore(final ModuleDep md) {
        return md.subsumed || md.loadgroup != null;
      }
    };

    /**
     * @param md
     * @return true if md should be ignored
     */
    public boolean ignore(final ModuleDep md) {
      return false;
    }

    /**
     * @param md
     * @return true if md should be used (gathered)
     */
    public boolean use(final ModuleDep md) {
      return true;
    }
  }

  // =====================================================================

  public static abstract class Gatherer {
    Gatherer() {
    }

    /**
     * Applied by doDeepGather at every level below the first; the rule passed to doDeepGather
     * governs only the top level.
     */
    private RecurseRule continueRule = RecurseRule.DEFAULT_CONT;

    public void setContinueRule(final RecurseRule continueRule) {
      this.continueRule = continueRule;
    }

    public abstract void add(ModuleDep dep);

    public abstract void add(SystemDep dep);

    public abstract void add(CheckedInDep dep);
  }

  // --------------------

  public static class GathererOfReleases extends Gatherer {
    /**
     * Collects every release artifact of each gathered module. Insertion order is kept, and an
     * artifact equal to one already held is added once.
     */
    public final Set<Artifact> releases = new LinkedHashSet<Artifact>();

    @Override
    public void add(final ModuleDep dep) {
      releases.addAll(dep.moduleC.getReleases().values());
    }

    public Set<Artifact.Module> getModules() {
      // Keeps only the module artifacts, in an unordered set.
      final Set<Artifact.Module> r = new HashSet<Artifact.Module>();
      for (final Artifact a : releases) {
        if (a instanceof Artifact.Module)
          r.add((Artifact.Module) a);
      }
      return r;
    }

    @Override
    public void add(final SystemDep dep) {
    }

    @Override
    public void add(final CheckedInDep dep) {
    }
  }

  // --------------------

  public static class GathererOfModuleSelection extends Gatherer {
    /**
     * When null, it is passed through to getReleases unchanged, and system and checked-in deps
     * fall back to defaults in their add methods.
     */
    final String[] artifactTypes;

    public GathererOfModuleSelection() {
      this(null);
    }

    public GathererOfModuleSelection(final String[] artifactTypes) {
      super();
      this.artifactTypes = artifactTypes;
    }

    public final Set<File> files = new LinkedHashSet<File>();
    public final Map<KeyE, Collection<Artifact.Module>> releases = new LinkedHashMap<KeyE, Collection<Artifact.Module>>();

    @Override
    public void add(final ModuleDep dep) {
      add(dep.moduleC);
    }

    public void add(final ModuleC moduleC) {
      final KeyE keyE = moduleC.key.ekey;
      // Keyed by the module's element key, so adding the same module again replaces its release
      // collection instead of duplicating it.
      this.releases.put(keyE, moduleC.getReleases(artifactTypes).values());

    }

    @Override
    public void add(final SystemDep dep) {
      // artifactTypes is null when built with the no-argument constructor: every type, as for
      // the releases; of those a system dep resolves only the Java classes jar.
      for (final String at : artifactTypes == null ? new String[] { "java_classes.jar" } : artifactTypes) {
        final File f = dep.getFile(at);

        if (f != null) {
          if (f.exists())
            files.add(f);
        }
      }
    }

    @Override
    public void add(final CheckedInDep dep) {
      // With no artifact types the loop runs once with the dep's own type, so every checked-in dep
      // is taken. Otherwise a dep is taken only when its type is among the requested ones.
      for (final String at : artifactTypes == null ? new String[] { dep.type } : artifactTypes) {
        if (at.equals(dep.type)) {
          files.add(dep.getFile());
        }
      }
    }

    /**
     * returns gathered files
     * it will add files from releases as well (not only direct deps)
     */
    public Collection<File> getFiles() {
      // r is the files field itself, so this call also adds the release files into files. Repeat
      // calls add nothing new because the set drops duplicates.
      final Set<File> r = files;
      for (Collection<Artifact.Module> artifacts : releases.values()) {
        for (Artifact.Module a : artifacts) {
          r.addAll(a.getArtifactFiles());
        }
      }
      return r;
    }
  }

  // -----------------------------------------------------------------------

  public static class GathererOfWSProjects extends Gatherer {
    public final Set<IModuleWorkspaceProject> projects = new LinkedHashSet<IModuleWorkspaceProject>();

    @Override
    public void add(ModuleDep dep) {
      // Modules without a workspace project contribute nothing. The set keeps first-seen order and
      // holds a project reached through several paths once.
      ModuleWorkspaceProject wp = dep.moduleC.getWorkspaceProject();
      if (wp != null)
        projects.add(wp);
    }

    @Override
    public void add(SystemDep dep) {
    }

    @Override
    public void add(CheckedInDep dep) {
    }

  }

  // -----------------------------------------------------------------------

  public static class GathererOfFiles extends Gatherer {
    public final String[] artifactTypes;
    public final Set<File> files = new LinkedHashSet<File>();
    private final boolean ideSetup;

    /**
     * ideSetup is passed to getArtifactFiles as fromWorkspace, so workspace modules contribute
     * their output artifact instead of a release. For example, new GathererOfFiles(true,
     * "java_classes.jar") collects workspace output jars where available.
     */
    public GathererOfFiles(boolean ideSetup, final String... artifactTypes) {
      super();
      this.ideSetup = ideSetup;
      this.artifactTypes = artifactTypes;
    }

    @Override
    public void add(final ModuleDep dep) {
      for (final String at : artifactTypes) {
        files.addAll(dep.getArtifactFiles(ideSetup, at));
      }
    }

    public void add(final Artifact.Module mr) {
      // A null release is ignored rather than failing.
      if (mr != null)
        files.addAll(mr.getArtifactFiles());
    }

    @Override
    public void add(final SystemDep dep) {
      for (final String at : artifactTypes) {
        final File f = dep.getFile(at);

        if (f != null) {
          if (f.exists())
            files.add(f);
        }
      }
    }

    @Override
    public void add(final CheckedInDep dep) {
      for (final String at : artifactTypes) {
        if (at.equals(dep.type)) {
          files.add(dep.getFile());
        }
      }
    }

    @Override
    public String toString() {
      String r = "Gathered:-\n";
      for (final File f : files) {
        // One indented line is written per gathered file, in gathering order.
        r += "    " + f + "\n";
      }
      return r;
    }
  }

  // -----------------------------------------------------------------------

  public void doDeepGather(final Gatherer gatherer, final RecurseRule rule, Exclude exclude) {
    // System and checked-in deps are handed over before module deps at every level, including
    // those inherited through the parent scope chain. Each ModuleDeps reached by recursion adds
    // its own as well.
    for (final SystemDep sd : getSystemDeps()) {
      gatherer.add(sd);
    }
    for (final CheckedInDep cd : getCheckedInDeps()) {
      gatherer.add(cd);
    }
    for (ModuleDep md : getModuleDeps()) {
      // The exclude passed down joins this level's with the one from the dep being followed, so
      // an exclusion applies to the whole subtree below the dep that declares it.
      if (exclude.match(md.key))
        continue;
      // ignore prunes the dep together with its whole subtree. A dep for which use returns false
      // is not gathered, but its dependencies are still followed.
      if (rule.ignore(md))
        continue;
      if (rule.use(md))
        gatherer.add(md);
      // Recursion passes the gatherer's continueRule instead of rule, so the caller's rule decides
      // only for direct deps. A module reached through two paths is visited twice; the collections
      // of the gatherers above are sets or keyed maps.
      ModuleDeps mddeps = md.getDependencies();
      mddeps.doDeepGather(gatherer, gatherer.continueRule, Exclude.union(exclude, md.exclude));
    }
  }

  // -----------------------------------------------------------------------

  /**
   * returns most nearest product
   */
  public IArtifact getProduct(final String role) {
    IArtifact r = null;
    // Depth-first: for each dep in order, the product found in its subtree replaces any earlier
    // one, so the last dep that yields one wins. With deps A then B both yielding role r, B's is
    // kept.
    for (ModuleDep md : getModuleDeps()) {
      ModuleDeps mddeps = md.getDependencies();
      IArtifact p = mddeps.getProduct(role);
      if (p != null) {
        r = p; // take this
      }
    }
    // A product declared at this level overrides anything found in the dependencies.
    IArtifact p = this.products.get(role);
    if (p != null)
      r = p;
    return r;
  }

  // -----------------------------------------------------------------------

  @Override
  public String toString() {
    return scope + " dependencies of " + module;
  }

}
