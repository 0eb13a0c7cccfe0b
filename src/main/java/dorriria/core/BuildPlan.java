/*
 * Builds and resolves one node of a build-plan graph, keyed by an object and registered in the
 * shared DorriRia's buildPlans map as soon as it is constructed. resolveAndConfigure runs at most
 * once per plan. It resolves dependencies, lets the subclass resolve builders into builderPlans,
 * and then recurses into each builder plan, which it looks up by key in that map. buildActionList
 * walks the same builder keys first and then adds this plan's own actions, so builder actions are
 * queued ahead of the actions of the plan that needs them. resolveBuildPluginsForPart is what
 * fills builderPlans, creating a ModuleBuildPlan for a builder module when none exists yet.
 */
package dorriria.core;

import dorriria.api.common.Scope;
import dorriria.base.Backtrace;
import dorriria.base.DorriRiaException;
import dorriria.base.Task;
import dorriria.core.conf.ConfMap;
import dorriria.core.impl.BuildTask;
import dorriria.core.impl.BuildTaskSet;
import dorriria.core.impl.ConfKey;
import dorriria.core.impl.KeyC;
import dorriria.core.util.WorkMarker;
import dorriria.xml.CmnXml;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public abstract class BuildPlan {

    /**
     * Shared instance whose buildPlans map is the only link from this plan to its builder plans,
     * which are stored here by key and looked up on each pass.
     */
    final DorriRia dorriria;
    final BuildResolutionReport report;

    final Object key;
    /**
     * Holds keys, not plans. The LinkedHashSet keeps the order in which resolveBuildPluginsForPart
     * added them and drops repeated keys, so each builder is visited once per pass over this plan.
     */
    protected Set<Object> builderPlans = new LinkedHashSet<Object>();


    /**
     * Set only after every step of resolveAndConfigure has completed, so an exception leaves it
     * false and a later call redoes the whole resolution.
     */
    private boolean resolvedAndConfigured = false;

    public BuildPlan(DorriRia dorriria, Object key) {
        this.dorriria = dorriria;
        this.report = dorriria.report;
        this.key = key;
        // Registers itself in dorriria.buildPlans under its key at construction, so a second plan
        // with the same key replaces the first in that map.
        dorriria.buildPlans.put(getKey(), this);
    }

    public Object getKey() {
        return key;
    }

    protected abstract void resolveBuilders(BuildTaskSet tasks) throws DorriRiaException;

    protected abstract void resolveAndConfigureDependencies(BuildTaskSet tasks) throws DorriRiaException;

    protected abstract void buildActionListForPlan(ActionQueue queue, BuildTaskSet tasks) throws Exception;

    /**
     * Narrowing happens once per level: a ModuleBuildPlan passes tasksForBuilders() to its builder
     * plans, and any other plan passes its own task set unchanged.
     */
    private BuildTaskSet buildTasks(BuildTaskSet tasks) {

        // module plans hand their builder plans only the tasks builders need.
        if (this instanceof ModuleBuildPlan) {
            return tasks.tasksForBuilders();
        }

        return tasks;

    }


    /***
     * Resolves and Configures this plan, with its elements.
     */
    public void resolveAndConfigure(BuildTaskSet tasks) throws DorriRiaException {

        // Plans can be reached from several parents through builderPlans, and this guard keeps a
        // shared builder from being resolved again.
        if (resolvedAndConfigured) {
            return;
        }

        Object key = getKey();
        // Task.end in the finally block closes this bracket even when resolution throws.
        Task.start("resolve and configure", key);
        try {

            // resolve this plan
            resolveAndConfigureDependencies(tasks);

            // configure builders
            resolveBuilders(tasks);

            // Computed after resolveBuilders, because builderPlans is only complete once that call
            // has returned.
            BuildTaskSet btasks = buildTasks(tasks);
            for (Object subKey : builderPlans) {

                // resolve builder plan
                ModuleBuildPlan subPlan = (ModuleBuildPlan) dorriria.buildPlans.get(subKey);
                // The cast relies on every key in builderPlans mapping to a ModuleBuildPlan, which
                // resolveBuildPluginsForPart ensures by looking one up or constructing one.
                subPlan.resolveAndConfigure(btasks);

            }

            resolvedAndConfigured = true;

        } finally {
            Task.end(key);
        }

    }

    /**
     * Unlike resolveAndConfigure there is no once-only guard here, so a builder shared by several
     * plans queues its actions once per parent, and the runner removes the duplicates afterwards.
     */
    public void buildActionList(ActionQueue queue, BuildTaskSet tasks) throws Exception {

        // builders
        BuildTaskSet btasks = buildTasks(tasks);
        for (Object subKey : builderPlans) {

            ModuleBuildPlan subPlan = (ModuleBuildPlan) dorriria.buildPlans.get(subKey);
            subPlan.buildActionList(queue, btasks);

        }

        // The plan's own actions use the full task set, not the one narrowed for builders.
        buildActionListForPlan(queue, tasks);

    }

    protected void buildActionListForPart(ActionQueue queue, ElementC elementC, BuildTaskSet tasks) throws Exception {
        // External elements add no actions to the queue, and they are not reported either.
        if (elementC.element.META.isExternal()) {
            return;
        }

        for (BuildTask t : tasks) {
            buildActionListForPart(queue, elementC, t);
        }

    }

    /**
     * A non-workspace element always gets a fetch action first. A source element is fetched with a
     * work marker on its project directory, and any other element gets its compiled form's
     * artifacts fetched. The task-specific action, if there is one, is queued after that.
     */
    protected void buildActionListForPart(ActionQueue queue, ElementC elementC, BuildTask task) throws Exception {
        Element element = elementC.getPart();

        // Reported before any check, so every task for a non-external element is recorded even if
        // it ends up queuing nothing.
        dorriria.report.queueAction(elementC.element.key, task);

        if (!element.isWorkspace()) {
            if (element.isSource()) {

                WorkMarker marker = new WorkMarker(element.getProjectDirectory());
                Action.FetchSource action = new Action.FetchSource(marker, element);
                queue.add(action);

            } else {
                ElementC compiled = elementC.getCompiled();
                queue.add(new Action.FetchArtifacts(compiled));
            }

            // a binary is not an ide
            if (task.isIDE()) {
                // An IDE task on a non-workspace element is raised as an Error, not a
                // DorriRiaException, so callers that only catch checked exceptions will not handle
                // it.
                throw new Error("Tried to do IDE task on a library element: " + elementC);
            }

            // For a non-workspace element the release_source task is fully covered by the fetch
            // action queued above.
            if (task == BuildTask.release_source) {
                return;
            }
        }


        // eclipse_setup queues only for workspace elements. eclipse_unsetup always queues.
        // build_release and build_clean queue only for source elements. Every other task adds
        // nothing here.
        switch (task) {
            case eclipse_setup:
                if (element.isWorkspace()) {
                    queue.add(new Action.EclipseSetup(elementC));
                }
                break;

            case eclipse_unsetup:
                // Runs right away while the list is being planned, before the unsetup action is
                // queued or executed.
                elementC.createEclipseProject();
                queue.add(new Action.EclipseUnsetup(elementC));
                break;

            case build_release:
                if (element.isSource()) {
                    queue.add(new Action.BuildRelease(elementC.getCompiled()));
                }
                break;

            case build_clean:
                if (element.isSource()) {
                    queue.add(new Action.BuildClean(elementC));
                }
                break;

            default:
                break;
        }
    }


    /**
     * Only elements that are source with a build get this treatment. Each build dependency
     * declared for this sub-key is mapped to a configured, compiled builder module, whose plan is
     * then recorded as a builder of this plan and whose module is added to the element's MAIN
     * dependencies.
     */
    protected void resolveBuildPluginsForPart(ElementC elementC) throws DorriRiaException {
        Element element = elementC.element;
        if (!element.isSourceWithBuild()) {
            return;
        }

        ProjectHelper phelper = element.getProjectHelper();
        DorriRiaContextOfXml bcontext = phelper.contextOfBuild.resolveSelf();
        ElementDeps deps = elementC.getDependencies(Scope.MAIN);

        // Only the keys of this map are used; each is a local key that is looked up in the build
        // context's plugin definitions.
        Map<Object, ? extends CmnXml.SelectBuildPlugin> buildDependencies = element.PROJECT.META.getBuildDependencies(elementC.getSubKey());

        for (Object localKey : buildDependencies.keySet()) {

            BuildPluginDef pluginDef = bcontext.expectBuildPluginDefByLocalKey(localKey);

            // The plugin's mapping turns the element's configuration into the builder's
            // configuration, which then picks the configured part of the builder module through
            // ConfKey.
            ConfMap bconf = pluginDef.mapping.evaluate(elementC.getConfiguration());
            Module bmodule = pluginDef.module;

            ModuleC bmoduleC = bmodule.getCPart(new ConfKey(bconf)).getCompiled();

            KeyC bkey = bmoduleC.key;
            Backtrace.start("resolve builder", bkey);
            try {

                // If no plan is registered under this key, constructing one registers it in
                // buildPlans, which is what the two asserts below check.
                ModuleBuildPlan bplan = (ModuleBuildPlan) dorriria.buildPlans.get(bkey);
                if (bplan == null) {
                    bplan = new ModuleBuildPlan(dorriria, bmoduleC);
                    assert bplan.getKey().equals(bkey);
                    assert dorriria.buildPlans.get(bkey) != null;
                }

                // cycle detection
                Backtrace.checkCycle("resolve and configure", bplan.getKey());

                // Stored after the cycle check passes; adding a key that is already present
                // changes nothing.
                builderPlans.add(bplan.getKey());

                deps.addBuilder(bmoduleC);

            } finally {
                // Ended in finally so the backtrace stays balanced when the cycle check or plan
                // creation throws.
                Backtrace.end(bkey);
            }
        }

    }

    @Override
    public String toString() {
        // Concatenating with an empty string yields "null" for a null key instead of throwing.
        return getKey() + "";
    }
}
