/*
 * Plans how one product configuration is obtained. FetchRelease only fetches released artifacts.
 * BuildSource builds from source after creating a subplan for each module selection and each
 * selected product in the product's assembly description. Resolution comes first:
 * resolveAndConfigureDependencies fills subPlans and stores the aggregated ProductDeps on
 * productC, and buildActionListForPlan later queues the subplans' actions ahead of the product's
 * own. Products outside the workspace drop the IDE tasks at each stage.
 */
package dorriria.core;

import dorriria.base.Backtrace;
import dorriria.base.DorriRiaException;
import dorriria.core.conf.ConfMap;
import dorriria.core.conf.ConfMapping;
import dorriria.core.impl.BuildTask;
import dorriria.core.impl.BuildTaskSet;
import dorriria.core.impl.ConfKey;
import dorriria.core.impl.DependencyType;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.Exclude;
import dorriria.core.impl.KeyC;
import dorriria.core.impl.KeyE;
import dorriria.util.tuple.Pair;
import dorriria.xml.PrdXml;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class ProductBuildPlan extends BuildPlan {


    /**
     * Both fields come from the same ProductC; product is its element, used to reach the project,
     * its helper and its context.
     */
    final Product product;
    final ProductC productC;

    protected ProductBuildPlan(DorriRia dorriria, ProductC productC) {
        super(dorriria, productC.key);
        this.product = productC.element;
        this.productC = productC;
    }

    // more specific return type (covariant)
    @Override
    public KeyC getKey() {
        // Narrows the key given to the superclass constructor, productC.key; the cast holds only
        // while that key is a KeyC.
        return (KeyC) super.getKey();
    }


    public static class FetchRelease extends ProductBuildPlan {

        public FetchRelease(DorriRia dorriria, ProductC productC) {
            super(dorriria, productC);
        }

        @Override protected void resolveAndConfigureDependencies(BuildTaskSet tasks) throws DorriRiaException {
            // Stores an empty dependency set, so readers of productC see no modules or products
            // for a fetched release.
            productC.setDependencies(new ProductDeps());
        }

        @Override protected void resolveBuilders(BuildTaskSet tasks) throws DorriRiaException {
            // empty
        }

        @Override
        protected void buildActionListForPlan(ActionQueue queue, BuildTaskSet tasks) throws Exception {
            // Nothing is queued unless the build_release task is requested.
            if (tasks.has(BuildTask.build_release)) {
                queue.add(new Action.FetchArtifacts(productC));
            }
        }

    }

    /** Builds a product from source, with a subplan for each module selection and each selected product. */
    public static class BuildSource extends ProductBuildPlan {
        /**
         * Keyed by the assembly path of each selection or product; insertion order fixes the order
         * in which dependencies are aggregated and their actions queued.
         */
        protected final Map<String, Dependency> subPlans = new LinkedHashMap<>();

        protected static class Dependency {     // module or product
            final String artifact;
            final BuildPlan buildPlan;

            protected Dependency(String artifact, BuildPlan buildPlan) {
                this.artifact = artifact;
                this.buildPlan = buildPlan;
            }
        }

        //
        // constructor
        //
        
        public BuildSource(DorriRia dorriria, ProductC productC) {
            super(dorriria, productC);
        }

        public ConfMap getConf() {
            return productC.getConfiguration();
        }


        @Override protected void resolveAndConfigureDependencies(BuildTaskSet tasks) throws DorriRiaException {
            
            // products outside the workspace skip the IDE tasks
            if (!productC.element.isWorkspace()) {
                // If only IDE tasks were requested, nothing is resolved and this plan sets no
                // dependency set on productC.
                tasks = tasks.withoutIDE();
                if (tasks.isEmpty())
                    return;
            }

            resolveDependencies(tasks);
            
            // Subplans are configured only after all of them exist, and the aggregate is built
            // only after that, since it reads their primary modules.
            for (Dependency d : subPlans.values()) {
                d.buildPlan.resolveAndConfigure(tasks);
            }
            ProductDeps deps = newCDependencies();
            productC.setDependencies(deps);
        }

        /** Creates the subplans for the module selections and the selected products. */
        void resolveDependencies(BuildTaskSet tasks) throws DorriRiaException {
            ProjectHelper phelper = product.getProjectHelper();
            DorriRiaContextOfXml context = phelper.contextOfBuild.resolveSelf();

            report.startResolve(context, "product dependencies");
            Backtrace.start("resolve dependencies", context);
            try {
                // phase 1: handle module selections: we have a ModuleSelection, with a name, and an include list.
                Map<String, ProductBuildMeta.ModuleSelection> moduleSelections = product.getProject().getMETA().getModuleSelections(productC.key);
                for (String k : moduleSelections.keySet()) {
                    ProductBuildMeta.ModuleSelection moduleSelection = moduleSelections.get(k);
                    // The plan key pairs this product's key with the selection path, so each
                    // selection of each product configuration gets its own module plan. Finding
                    // one already registered is treated as an internal error.
                    Object key = new Pair<Object,String>(getKey(), k);
                    ConfMapping groupMapping = DorriRiaUtil.parseMapping(moduleSelection.groupMapping);
                    // The group mapping string is parsed and applied to this product's
                    // configuration to give the configuration for the whole module group.
                    ConfMap groupConfs = groupMapping.evaluate(getConf());
                    if (this.dorriria.buildPlans.containsKey(key)) {
                        throw new Error("Unexpected error, build plan exists already: " + key);
                    }
                    ModuleBuildPlan mbp = new ModuleBuildPlan(this.dorriria, product.context, key, moduleSelection.excludes);
                    // The plan is recorded before its modules are added; each include that passes
                    // the checks below is added to it.
                    subPlans.put(k, new Dependency(moduleSelection.artifact, mbp));
                    mbp.setGroupConfs(groupConfs);
                    for (PrdXml.Include d : moduleSelection.includes) {
                        if (!DorriRiaUtil.evaluateExpr(d.conf, getConf())) 
                            continue;
                        String source = d.source;
                        // Includes from these two sources are neither resolved nor added to the
                        // plan.
                        if ("system".equals(source) || "checkedin".equals(source))
                            continue;
                        KeyE dkey = context.newModuleKeyE(d);
                        Module dmodule = context.resolveModule(DependencyType.PRODUCT, source, dkey);
                        ConfMap confs = DorriRiaUtil.evaluateMapping(d.confMapping, getConf());
                        // An include with dependencies set passes Exclude.NONE; otherwise it
                        // passes Exclude.ALL for that module.
                        Exclude exclude = d.dependencies ? Exclude.NONE : Exclude.ALL;
                        mbp.addModule(dmodule, confs, exclude);
                    }
                }
                // Only products whose <if> branch and conf expression hold for the sub key are
                // taken.
                Map<String, PrdXml.Product> products = product.getProject().getMETA().getSelectedComponentsXml(productC.getSubKey());
                for (String k : products.keySet()) {
                    PrdXml.Product d = products.get(k);
                    KeyE dkey = context.newProductKeyE(d);
                    Product delement = (Product) context.resolveElement(DependencyType.PRODUCT, d.source, dkey);
                    // A product without a mapping gets ConfMapping.EMPTY; the mapping is evaluated
                    // against this product's configuration to pick the dependency's configuration
                    // part.
                    ConfMapping mapping = DorriRiaUtil.parseMapping(d.confMapping, ConfMapping.EMPTY);
                    ConfMap dconf = mapping.evaluate(getConf());
                    ElementC elementC = delement.getCPart(new ConfKey(dconf));
                    // The subplan is obtained from dorriria for that configuration part rather
                    // than constructed here, unlike the module plans above.
                    BuildPlan subplan = this.dorriria.getBuildPlan(elementC);
                    subPlans.put(k, new Dependency(d.artifact, subplan));
                }
            }
            finally {
                // Runs on failure too, so the backtrace is closed even when resolution throws;
                // endResolve below runs only on success.
                Backtrace.end(context);
            }
            report.endResolve();
        }

        /** Creates the ProductDeps object, that contains an aggregate view of the dependencies */
        ProductDeps newCDependencies()  {
            ProductDeps r = new ProductDeps();
            for (String k : subPlans.keySet()) {
                Dependency d = subPlans.get(k);
                BuildPlan bp = d.buildPlan;
                // Any subplan that is not a ModuleBuildPlan is cast to ProductBuildPlan, so
                // subPlans must hold only these two kinds.
                if (bp instanceof ModuleBuildPlan) {
                    ModuleBuildPlan mbp = (ModuleBuildPlan) bp;
                    Collection<ModuleCDep> mods = mbp.getPrimaryModules();
                    // Module selections contribute their primary modules; products contribute
                    // their ProductC and artifact.
                    r.addModuleSelection(new ProductDeps.ModuleSelectionDep(k, mods));
                } else {
                    ProductBuildPlan cbp = (ProductBuildPlan) bp;
                    r.addProduct(new ProductDeps.ProductDep(k, cbp.productC, d.artifact));
                }
            }
            return r;
        }

        @Override protected void resolveBuilders(BuildTaskSet tasks) throws DorriRiaException {
            if (!productC.element.isWorkspace()) {
                tasks = tasks.withoutIDE();
                if (tasks.isEmpty())
                    return;
            }
            // After the same IDE filtering as dependency resolution, builders are resolved for the
            // product's own part.
            resolveBuildPluginsForPart(productC);
        }

        /** adds the actions of all subplans to the queue, then those of this product. */
        @Override protected void buildActionListForPlan(ActionQueue queue, BuildTaskSet tasks) throws Exception {
            // No early return here: with an empty task set, the subplans and the product are still
            // called with no tasks.
            if (!productC.element.isWorkspace())
                tasks = tasks.withoutIDE();
            // Subplans come first, in subPlans order, so their actions precede this product's
            // actions in the queue.
            for (Dependency dep : subPlans.values()) {
                dep.buildPlan.buildActionList(queue, tasks);
            }
            buildActionListForPart(queue, productC, tasks);
        }


    }


}
