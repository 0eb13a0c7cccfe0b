/*
 * Reads a product assembly description and walks it. Each target is a group made of refs to other
 * targets, assemblers with named inputs, products, module selections and conditional branches.
 * AssemblyVisitor descends from every target, gives each item a path built from the target name
 * and its position, and calls one hook per item kind. The public getters are small visitors that
 * collect products, module selections, assemblers or all declared dependencies into maps or lists
 * keyed by those paths. When the visitor holds a configuration, <if> conditions and product conf
 * expressions prune the walk; without one, every branch is walked.
 */
package dorriria.core;

import dorriria.base.DorriRiaException;
import dorriria.base.MetaType;
import dorriria.core.conf.ConfMap;
import dorriria.core.impl.ConfKey;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.Exclude;
import dorriria.core.impl.KeyC;
import dorriria.core.impl.KeyE;
import dorriria.xml.CmnXml;
import dorriria.xml.PrdXml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProductBuildMeta extends ElementBuildMeta {


    public ProductBuildMeta(MetaDir metaDir) {
        super(metaDir);
    }

    @Override
    public void check() throws DorriRiaException {
    }

    @Override
    public MetaType getMetaType() {
        return MetaType.PRODUCT_ASSEMBLY;
    }

    /**
     * One module selection after its optional own-module entry has been added to the includes;
     * groupMapping is the selection's conf mapping kept as an unparsed string.
     */
    static class ModuleSelection {
        final String artifact;
        final String groupMapping;
        final List<PrdXml.Include> includes;
        final Exclude excludes;

        ModuleSelection(String artifact, String groupMapping, List<PrdXml.Include> includes, Exclude excludes) {
            this.artifact = artifact;
            this.groupMapping = groupMapping;
            this.includes = includes;
            this.excludes = excludes;
        }
    }

    /**
     * Walks with the configuration of the key's subkey, so only selections in taken <if> branches
     * are collected, keyed by path. When a selection declares its own module, an extra include is
     * appended after the user's includes. It points at the element named by key.ekey, with source
     * local and that element's revision, branch and tag.
     */
    public Map<String, ModuleSelection> getModuleSelections(final KeyC key) throws DorriRiaException {
        final ConfMap conf = key.subkey.conf;
        final Map<String, ModuleSelection> r = new HashMap<>();
        new AssemblyVisitor<Object>(conf) {
            @Override Object visitModuleSelection (String path, PrdXml.ModuleSelection moduleSelectionXml) {
                String groupConfMapping = moduleSelectionXml.confMapping;
                List<PrdXml.Include> includes = moduleSelectionXml.includes;
                PrdXml.OurModule ours = moduleSelectionXml.ourModule;
                Exclude excludes = Exclude.newExclude(moduleSelectionXml.excludes);
                // ours?
                if (ours != null) {
                    // synthesize an <include> entry
                    String confMapping = ours.confMapping;
                    if (confMapping == null) {
                        // default mapping when none is given
                        confMapping = "->*";
                    }
                    KeyE keye = key.ekey;
                    PrdXml.Include inc = new PrdXml.Include();
                    inc.source = "local";
                    inc.org = keye.org;
                    inc.name = keye.name;
                    inc.conf = ours.conf;
                    inc.confMapping = confMapping;
                    inc.revision = keye.version.getRevision();
                    inc.branch = keye.version.getBranch();
                    inc.tag = keye.version.getTag();
                    inc.dependencies = ours.dependencies;
                    // add ourselves
                    List<PrdXml.Include> l2 = new ArrayList<>(includes.size() + 1);    // do not change user's input
                    l2.addAll(includes);
                    l2.add(inc);
                    includes = l2;
                }
                ModuleSelection msi = new ModuleSelection(moduleSelectionXml.artifact, groupConfMapping, includes, excludes);
                r.put(path, msi);
                return null;
            }
        }.goAll();
        return r;
    }

    /**
     * Collects, keyed by path, the product entries that survive the configuration of subKey; both
     * <if> conditions and each product's own conf expression are evaluated.
     */
    public Map<String, PrdXml.Product> getSelectedComponentsXml(ConfKey subKey) throws DorriRiaException {
        final Map<String, PrdXml.Product> r = new HashMap<>();
        new AssemblyVisitor<Object>(subKey.conf) {
            @Override Object visitProduct (String path, PrdXml.Product product) {
                r.put(path, product);
                return null;
            }
        }.goAll();
        return r;
    }

    //
    // Typed getters
    //

    @Override public PrdXml.DorririaProductAssembly expectBuildXml() {
        return (PrdXml.DorririaProductAssembly) super.expectBuildXml();
    }

    public List<PrdXml.Target> getTargetsXml() throws DorriRiaException {
        return expectBuildXml().targets;
    }

    public Iterable<CmnXml.SelectWithSource> getMainDependencies() throws DorriRiaException {
        final List<CmnXml.SelectWithSource> r = new ArrayList<>();
        // The null configuration means both branches of every <if> are walked. Every product and
        // every include of every module selection is returned whatever the configuration, and the
        // booleans returned by the hooks are ignored.
        new ProductBuildMeta.AssemblyVisitor<Object>(null) {
            @Override public Object visitProduct (String path, PrdXml.Product product) throws DorriRiaException {
                return r.add(product);
            }
            @Override public Object visitModuleSelection (String path, PrdXml.ModuleSelection moduleSelection) throws DorriRiaException {
                return r.addAll(moduleSelection.includes);  // not the ModuleSelection itself !
            }
        }.goAll();
        return r;
    }


    @Override
    public Map<Object, ? extends PrdXml.Assembler> getBuildDependencies(ConfKey subKey) throws DorriRiaException {
        final Map<Object, PrdXml.Assembler> map = new HashMap<>(10);
        // A null subKey gives a visitor without configuration, so assemblers in both branches of
        // each <if> are collected, keyed by their path.
        new AssemblyVisitor<Object>(subKey==null?null : subKey.conf) {
            @Override public Object visitAssembler(String path, PrdXml.Assembler assembler, Map inputs) {
                map.put(path, assembler);
                return null;
            }
        }.goAll();
        return map;
    }


    /**
     * Linear search by name; the first match wins, and an unknown name is reported as a
     * configuration error instead of returning null.
     */
    PrdXml.Target expectTarget(String target) throws DorriRiaException {
        for (PrdXml.Target t : getTargetsXml()) {
            if (target.equals(t.name))
                return t;
        }
        throw DorriRiaException.newConfProblem("Bad reference, no <target> for ref: " + target);
    }


    //
    // Visitor
    //

    abstract class AssemblyVisitor<R>   {
        /**
         * Null means the walk does not filter on configuration; it is set once at construction.
         */
        final ConfMap configuration;

        AssemblyVisitor() {
            this(null);
        }

        AssemblyVisitor(ConfMap configuration) {
            this.configuration = configuration;
        }

        boolean hasConfiguration() {
            return configuration != null;
        }

        /**
         * Starts a walk at each target in declaration order. Because recurseNamed caches by name,
         * a target already reached through an earlier ref is not walked again.
         */
        void goAll() throws DorriRiaException {
            for (PrdXml.Target t : getTargetsXml()) {
                go(t.name);
            }
        }

        R go(String target) throws DorriRiaException {
            return recurseNamed(target);
        }

        /**
         * The hooks return null by default, so a subclass overrides only the kinds it collects.
         * Their results are gathered into the member lists and input maps passed to visitGroup and
         * visitAssembler.
         */
        R visitProduct(String path, PrdXml.Product product) throws DorriRiaException { return null; }

        R visitModuleSelection(String path, PrdXml.ModuleSelection moduleSelection) throws DorriRiaException { return null; }

        R visitAssembler(String path, PrdXml.Assembler assembler, Map<String,R> inputs) throws DorriRiaException { return null; }

        R visitGroup(String path, PrdXml.AssemblyGroup group, List<R> members) throws DorriRiaException { return null; }

        /**
         * Results per target name for this visitor instance; a second ref to the same target
         * returns the first result instead of visiting its items again.
         */
        Map<String, R> norecurse = new HashMap<>();

        R recurseNamed(String name) throws DorriRiaException {
            if (norecurse.containsKey(name)) {
                return norecurse.get(name);
            }
            // The target's group is walked with the target name as its root path, so its items get
            // the same paths however the target is reached.
            R r = recurseGroup(name, ProductBuildMeta.this.expectTarget(name));
            norecurse.put(name, r);
            return r;
        }

        /**
         * A group with a single member lets that member reuse the group's path; otherwise the
         * index is appended, e.g. index 2 under main gives main_2.
         */
        private String subpath(int size, String path, int i) {
            if (size == 1)
                return path;
            else
                return path + "_" + i;
        }

        R recurseGroup(String path, PrdXml.AssemblyGroup group) throws DorriRiaException {
            // An <if> without <else> has a null group: an empty one.
            if (group == null)
                return visitGroup(path, null, new ArrayList<R>());
            return visitGroup(path, group, recurseGroupMembers(path, group));
        }

        List<R> recurseGroupMembers(String path, PrdXml.AssemblyGroup group) throws DorriRiaException {
            // size is the total member count, used only to decide whether member paths get an
            // index suffix.
            int size = group.count();
            List<R> r = new ArrayList<>(size);
            int i = 0;
            // Refs take an index slot but no path, since a referenced target is walked under its
            // own name. Example: a group main with one ref and two assemblers gives the assemblers
            // main_1 and main_2.
            if (group.ref != null) {
                i++;
                r.add(recurseNamed(group.ref));
            }
            for (PrdXml.Ref ref : group.refs) {
                i++;
                r.add(recurseNamed(ref.name));
            }
            for (PrdXml.Assembler ass : group.assemblers) {
                String path2 = subpath(size, path, i++);
                r.add(visitAssembler(path2, ass, recurseInputs(path2, ass.inputList)));
            }
            for (PrdXml.Product c : group.products) {
                if (hasConfiguration()) {
                    if (DorriRiaUtil.evaluateExpr(c.conf, configuration)) {
                        r.add(visitProduct(subpath(size, path, i), c));
                    }
                } else {
                    r.add(visitProduct(subpath(size, path, i), c));
                }
                // The index advances even when the product is filtered out, so the paths of later
                // members do not depend on the configuration.
                i++;
            }
            for (PrdXml.ModuleSelection ms : group.moduleSelections) {
                r.add(visitModuleSelection(subpath(size, path, i++), ms));
            }
            for (PrdXml.If if_ : group.ifs) {
                String path2 = subpath(size, path, i++);
                r.add(recurseIf(path2, if_));
            }
            return r;
        }

        Map<String, R> recurseInputs(String path, List<PrdXml.Input> inputs) throws DorriRiaException {
            // Each input is walked as its own group under the path from appendToPath; the
            // LinkedHashMap keeps input order for visitAssembler.
            Map<String, R> r = new LinkedHashMap<>(inputs.size());
            for (PrdXml.Input i : inputs) {
                String path2 = i.appendToPath(path);
                R a = recurseGroup(path2, i);
                // we canonicalize the null name to "anonymous"
                String name = i.name == null ? "anonymous" : i.name;
                // Two unnamed inputs both become anonymous, so they also count as duplicates.
                if (r.containsKey(name)) {
                    throw DorriRiaException.newConfProblem("Multiple inputs must have distinct names: " + name);
                }
                r.put(name, a);
            }
            return r;
        }

        /**
         * With a configuration only the chosen branch is walked and its result returned. Without
         * one, both branches are walked for their visit side effects and the result is null.
         * Branch paths get _then or _else appended, e.g. main_3_then.
         */
        R recurseIf(String path, PrdXml.If if_) throws DorriRiaException {
            if (hasConfiguration()) {
                if (DorriRiaUtil.evaluateExpr(if_.cond, this.configuration)) {
                    return recurseGroup(path + "_then", if_.then);
                } else {
                    return recurseGroup(path + "_else", if_.else_);
                }
            }
            else {
                recurseGroup(path + "_then", if_.then);
                recurseGroup(path + "_else", if_.else_);
                return null;
            }
        }
        
    }


}
