/*
 * Builds, resolves and configures the dependency graph needed to build the selected modules, then
 * turns it into a queue of build actions. A root SelectionNode holds one edge per selected module,
 * and one shared node per module key or product role is kept in the nodes map, so every path to
 * the same key meets at the same node, which is where version conflicts are settled.
 * resolveAndConfigureDependencies must run before resolveBuilders, collectProductPlans or
 * buildActionListForPlan: resolving walks edges depth by depth and sets each node's element, and
 * configure then pushes ConfMaps along the edges in dependency order and sets the elementC those
 * later passes read. Product nodes each delegate to their own BuildPlan, whose actions are queued
 * ahead of the module graph.
 */
package dorriria.core;

import dorriria.api.common.Scope;
import dorriria.base.Backtrace;
import dorriria.base.DorriRiaException;
import dorriria.core.conf.ConfExpr;
import dorriria.core.conf.ConfMap;
import dorriria.core.conf.ConfMapping;
import dorriria.core.impl.BuildTask;
import dorriria.core.impl.BuildTaskSet;
import dorriria.core.impl.ConfKey;
import dorriria.core.impl.DependencyType;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.Exclude;
import dorriria.core.impl.KeyE;
import dorriria.core.impl.Version;
import dorriria.xml.ModXml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores the part of a module graph that is relevant for building a module.
 */
public class ModuleBuildPlan extends BuildPlan {

    /**
     * Holds one node per key: module KeyE for ModuleNode, role string for ProductNode, and
     * INITNODE_KEY for the root. addModuleNode and addProductNode reuse an existing entry, so
     * edges from different modules to the same key share a node.
     */
    private final Map<Object, Node> nodes = new HashMap<Object, Node>();

    /** Root node whose edges point to the selected modules. */
    private final SelectionNode initialNode;

    /**
     * Checked by every ModuleNode in skipDependency, after its own per-node exclude, so a match
     * here drops the dependency wherever it appears in the graph.
     */
    final Exclude excludeDeep;

    /**
     * Merged into the configuration of source modules only, in Node.configure; setGroupConfs has
     * to be called before resolveAndConfigureDependencies configures those nodes to have any
     * effect.
     */
    private ConfMap groupConfs = ConfMap.EMPTY;

    /**
     * Union of every task set resolved so far; it makes repeated resolves cheap, and its scope is
     * the one setDependencies builds ModuleDeps for.
     */
    private BuildTaskSet resolvedFor = BuildTaskSet.NONE;

    /**
     * An edge to a module dependency.
     */
    private class ModuleEdge extends Edge {

        /**
         * When true the edge is skipped while building, unless a source module is in the input,
         * and resolveSelf drops it entirely for non-IDE task sets.
         */
        final boolean subsumed;
        final String loadgroup;
        /**
         * Excludes declared on this dependency; they are intersected into the target node's
         * exclude whenever this edge sets the node's module.
         */
        final Exclude exclude;

        ModuleEdge(Node from, ModuleNode to, KeyE dkey, ConfExpr conf,
                Scope scope, ConfMapping mapping, boolean subsumed,
                String loadgroup) {
            // Used for root selections, which carry no source and no excludes; the target node
            // must already hold its module, as addModuleNode sets it first.
            this(from, to, dkey, conf, scope, mapping, subsumed, loadgroup,
                    null, Exclude.NONE);
            assert to.element != null;
        }

        ModuleEdge(Node from, ModuleNode to, KeyE dkey, ConfExpr conf,
                Scope scope, ConfMapping mapping, boolean subsumed,
                String loadgroup, String source, Exclude exclude) {
            super(from, to, dkey, conf, scope, mapping, source);
            this.subsumed = subsumed;
            this.loadgroup = loadgroup;
            this.exclude = exclude;
            assert exclude != null;
        }

        Object getKey() {
            return dkey;
        }

        ModuleNode getNode() {
            return (ModuleNode) to;
        }

        @Override
        void resolveTarget(DorriRiaContextOfXml from) throws DorriRiaException {
            if (getNode().element == null) {
                Module dmodule = from.resolveModule(DependencyType
                        .getForScope(scope), source, dkey);
                getNode().set(this, dmodule, exclude);
            } else {
                // Root edges never re-resolve, so an explicitly selected module is never replaced
                // by a conflicting candidate.
                if (this.from instanceof SelectionNode)
                    return;
                Module dmodule = from.resolveModule(DependencyType
                        .getForScope(scope), source, dkey);
                Version oldVersion = getNode().element.key.version;
                Version newVersion = dmodule.key.version;
                if (!oldVersion.equals(newVersion)) {
                    // conflict
                    Set<Module> deselected = getNode().deselected;
                    // A candidate that already lost once is not logged again on later paths.
                    if (deselected.contains(dmodule))
                        return;
                    Module oldModule = getNode().element;
                    KeyE oldKey = oldModule.key;
                    KeyE newKey = dmodule.key;
                    // Read before set may overwrite it, so path a) still describes how the old
                    // module was reached.
                    Object currentResolvedBy = getNode().resolvedBy;
                    String resolution = null;
                    if (oldVersion.isWorking()
                            && !newVersion.isWorking()) {
                        getNode().set(this, dmodule, exclude);
                        resolution = "Using library version: " + newVersion;
                    } else {
                        // choose first
                        resolution = "Using first to resolve: " + oldVersion;
                    }
                    StringBuilder b = new StringBuilder();
                    b.append("Dependency conflict!\n");
                    b.append("a)\n");
                    b.append(formatResolutionPath(oldKey, currentResolvedBy));
                    b.append("b)\n");
                    b.append(formatResolutionPath(newKey, this));
                    b.append("Resolution:-\n");
                    b.append("   - " + resolution);
                    dorriria.logger.warn(b.toString());
                    // If the node now holds dmodule the switch happened and the old module lost;
                    // otherwise dmodule lost.
                    getNode().deselected.add(getNode().element == dmodule ? oldModule : dmodule);
                }
            }
        }
    }

    private class ProductEdge extends Edge {

        final String role;
        final String artifact;

        ProductEdge(Node from, ProductNode to, KeyE dkey, ConfExpr conf,
                Scope scope, ConfMapping mapping, String source,
                String artifact, String role) {
            super(from, to, dkey, conf, scope, mapping, source);
            this.role = role;
            this.artifact = artifact;
        }

        /**
         * The role is also the key of the target ProductNode in the nodes map.
         */
        Object getKey() {
            return role;
        }

        ProductNode getNode() {
            return (ProductNode) to;
        }

        @Override
        void resolveTarget(DorriRiaContextOfXml from) throws DorriRiaException {
            if (getNode().element == null) {
                getNode().element = (Product) from.resolveElement(
                        new DependencyType.Role(role), source, dkey);
            }
        }
    }

    public ModuleBuildPlan(DorriRia dorriria, ModuleC cmodule) {
        this(dorriria, cmodule, Exclude.NONE);
    }

    /**
     * The excludes become excludeDeep for the whole graph, while the selected module itself is
     * added without its own excludes and with its current configuration as the root edge's
     * mapping.
     */
    public ModuleBuildPlan(DorriRia dorriria, ModuleC cmodule, Exclude excludes) {
        this(dorriria, cmodule.element.context, cmodule.key, excludes);
        addModule(cmodule.element, cmodule.getConfiguration(), Exclude.NONE);
    }

    public ModuleBuildPlan(DorriRia dorriria, DorriRiaContextOfXml context,
            Object key, Exclude excludeDeep) {
        super(dorriria, key);
        // The root is stored in nodes too, so configure treats it like any other node; it has no
        // incoming edges and is therefore configurable first.
        initialNode = new SelectionNode(context);
        nodes.put(initialNode.key, initialNode);
        this.excludeDeep = excludeDeep;
    }

    /**
     * The root edge uses ConfExpr.TRUE and Scope.MAIN, so it passes every scope and conf filter,
     * and the mapping built from confs becomes the target's configuration. Adding the same key
     * again replaces the root's outgoing entry, since outgoing is keyed by dkey, and intersects
     * the node's exclude.
     */
    public void addModule(Module m, ConfMap confs, Exclude exclude) {
        ModuleNode mnode = addModuleNode(m, exclude);
        ConfMapping mapping = DorriRiaUtil.newMapping(confs);
        initialNode.addEdge(new ModuleEdge(initialNode, mnode, m.key,
                ConfExpr.TRUE, Scope.MAIN, mapping, false, null));
    }

    public void setGroupConfs(ConfMap groupConfs) {
        this.groupConfs = groupConfs;
    }

    public Module expectModule() {
        return expectLoneCPart().element;
    }

    /**
     * Relies on getPrimaryModules, so it only yields a configured part after configure has run;
     * any count other than one throws an Error rather than a DorriRiaException.
     */
    public ModuleC expectLoneCPart() {
        Collection<ModuleCDep> cElements = getPrimaryModules();
        if (cElements.size() != 1)
            throw new Error("Expected single module, got '" + cElements.size()
                    + ". Is plan ModuleSelection?");
        return cElements.iterator().next().moduleC;
    }

    private ModuleNode addModuleNode(Module p, Exclude exclude) {
        ModuleNode r = addModuleNode(p.key);
        r.set("Selected", p, exclude);
        return r;
    }

    private ModuleNode addModuleNode(KeyE key) {
        ModuleNode r = (ModuleNode) nodes.get(key);
        if (r == null) {
            r = new ModuleNode(key);
            nodes.put(r.key, r);
        }
        return r;
    }

    private ProductNode addProductNode(String role) {
        ProductNode r = (ProductNode) nodes.get(role);
        if (r == null) {
            r = new ProductNode(role);
            nodes.put(r.key, r);
        }
        return r;
    }

    /**
     * Only MAIN-scope module edges from the root count; elementC in each result is null until
     * configure has run for that node.
     */
    public Collection<ModuleCDep> getPrimaryModules() {
        Map<Object, Edge> os = initialNode.outgoing;
        List<ModuleCDep> r = new ArrayList<ModuleCDep>(os.size());
        for (Object ekey : os.keySet()) {
            ModuleEdge o = os.get(ekey).castToModuleEdge();
            if (o != null && o.scope == Scope.MAIN)
                r.add(new ModuleCDep(o.getNode().elementC, o.exclude));
        }
        return r;
    }

    @Override
    public void resolveAndConfigureDependencies(BuildTaskSet tasks)
            throws DorriRiaException {
        // Returns early when every requested task is already covered; otherwise the union is
        // recorded before resolving so recursive calls see it.
        if (resolvedFor.includes(tasks))
            return;
        resolvedFor = resolvedFor.combine(tasks);
        initialNode.resolve(tasks);
        configure();
    }

    /**
     * Takes every ModuleNode in the map, including nodes reached through edges later skipped by
     * scope, conf or excludes.
     */
    protected Collection<ElementC> gatherReleases() {
        Collection<ElementC> r = new HashSet<ElementC>();
        for (Node n : nodes.values()) {
            if (n instanceof ModuleNode) {
                ModuleNode mn = (ModuleNode) n;
                r.add(mn.elementC);
            }
        }
        return r;
    }

    @Override
    protected void resolveBuilders(BuildTaskSet tasks) throws DorriRiaException {
        initialNode.resolveBuilders(tasks);
    }

    Map<String, BuildPlan> collectProductPlans(BuildTaskSet tasks)
            throws DorriRiaException {
        // LinkedHashMap keeps the order in which roles were first met; a role met twice keeps its
        // position and its last plan.
        Map<String, BuildPlan> plans = new LinkedHashMap<String, BuildPlan>();
        initialNode.collectProductPlans(plans, tasks.getScope());
        return plans;
    }

    /**
     * Repeatedly scans the pending set, dropping ignored or already configured nodes and
     * configuring the first node whose incoming sources are all configured; the break restarts the
     * scan so that node can unblock others. Example: root→A→B configures root, then A, then B,
     * leaving reverseOrder as B, A, root, so setDependencies runs leaf first. A pass that removes
     * nothing means the remaining nodes wait on each other, and a conf problem listing them is
     * thrown.
     */
    private void configure() throws DorriRiaException {
        Set<Node> nodes = new HashSet<Node>(this.nodes.values());
        LinkedList<Node> reverseOrder = new LinkedList<Node>();
        int sizeBefore;
        int sizeAfter;
        do {
            sizeBefore = nodes.size();
            for (Iterator<Node> iterator = nodes.iterator(); iterator.hasNext();) {
                Node n = iterator.next();
                if (n.ignore() || n.isConfigured()) {
                    iterator.remove();
                } else if (!n.isConfigurable()) {
                    // do nothing
                } else {
                    Backtrace.start("configure module", n.key);
                    try {
                        n.configure();
                    } finally {
                        Backtrace.end(n.key);
                    }
                    iterator.remove();
                    reverseOrder.addFirst(n);
                    break;
                }
            }
            sizeAfter = nodes.size();
            // Dependencies are only set once every node is configured, because setDependencies
            // reads elementC of target nodes, which configure assigns.
            if (sizeAfter == 0) {
                // all configured now set dependencies
                for (Node n : reverseOrder) {
                    if (n instanceof ModuleNode) {
                        ModuleNode mn = (ModuleNode) n;
                        mn.setDependencies();
                    }
                }
                return;
            }
            if (sizeAfter == sizeBefore)
                throw DorriRiaException
                        .newConfProblem("Could not configure due to cyclical dependency: "
                                + nodes);
        } while (true);
    }

    /**
     * This is the main method .. it produces a list of actions/tasks for
     * building a project and it dependents. It does this based on the
     * dependency graph.
     */
    @Override
    protected void buildActionListForPlan(ActionQueue queue,
            BuildTaskSet tasks) throws Exception {
        // Product subplans always get build_release added and are queued before any module action
        // of this plan.
        Map<String, BuildPlan> plans = collectProductPlans(tasks);
        BuildTaskSet ptasks = tasks.with(BuildTask.build_release);
        for (BuildPlan subplan : plans.values()) {
            subplan.buildActionList(queue, ptasks);
        }
        initialNode.buildActionList(queue, tasks);
    }

    private abstract class Edge {

        final KeyE dkey;

        final Node from;

        final ElementNode to;

        final String source;

        final Scope scope;

        final ConfExpr confExpr;

        final ConfMapping confMapping;

        /**
         * Set by the source node's configure only when confExpr holds on its configuration; it
         * stays null otherwise, and the target then ignores this edge when merging.
         */
        ConfMap conf;

        Edge(Node from, ElementNode to, KeyE dkey, ConfExpr confExpr,
                Scope scope, ConfMapping confMapping, String source) {
            super();
            this.from = from;
            this.to = to;
            this.dkey = dkey;
            this.confExpr = confExpr;
            this.scope = scope;
            this.confMapping = confMapping;
            this.source = source;
        }

        abstract Object getKey();

        abstract void resolveTarget(DorriRiaContextOfXml from)
                throws DorriRiaException;

        public ModuleEdge castToModuleEdge() {
            if (this instanceof ModuleEdge)
                return (ModuleEdge) this;
            else
                return null;
        }

        ElementNode getNode() {
            return to;
        }

        @Override
        public String toString() {
            return from.key + "->" + dkey;
        }
    }

    private abstract class ElementNode<K, E extends Element, EC extends ElementC> extends
            Node<K> {

        /**
         * Null until an edge or addModule resolves the node; elementC stays null until configure.
         */
        protected E element;
        protected EC elementC;

        ElementNode(ModuleBuildPlan plan, K key) {
            super(plan, key);
        }

        DorriRiaContextOfXml getContext() {
            return element.context;
        }

        /**
         * External elements do not expand their own dependencies, so the graph stops at them.
         */
        @Override
        void resolve(BuildTaskSet tasks) throws DorriRiaException {
            if (element.META.isExternal())
                return;
            super.resolve(tasks);
        }

        @Override
        void configure() throws DorriRiaException {
            super.configure();
            report.configure(element.key, conf_node);
            // The configured part is looked up by the node's final configuration, so nodes with
            // equal confs get equal keys.
            elementC = (EC) element.getCPart(new ConfKey(conf_node));
        }
    }

    private static final KeyE INITNODE_KEY = KeyE.newUnversioned(null,
            "-system-", "-dummy-");

    private class SelectionNode extends Node<KeyE> {

        final DorriRiaContextOfXml context;

        SelectionNode(DorriRiaContextOfXml context) {
            super(ModuleBuildPlan.this, INITNODE_KEY);
            this.context = context;
        }

        DorriRiaContextOfXml getContext() {
            return context;
        }

    }

    /**
     * Stores details for resolving and configuring a module. The incoming edges
     * help to compute the effective configuration, the outgoing edges to
     * determine exclusion and direct/indirect relation
     * 
     */
    private class ModuleNode extends ElementNode<KeyE, Module, ModuleC> {

        /**
         * Either the string "Selected" for root selections or the ModuleEdge that last set
         * element; formatResolutionPath follows this chain back to the root.
         */
        private Object resolvedBy; // resolving edge or "Selected"

        private boolean processed = false;

        /**
         * Starts as ALL and is intersected with the exclude of each edge that sets the module, so
         * a key stays excluded only as far as every such edge excludes it.
         */
        private Exclude exclude = Exclude.ALL;

        /**
         * Modules that lost a version conflict on this node, checked so each loser is reported
         * once.
         */
        private Set<Module> deselected = new HashSet<Module>();

        public ModuleNode(KeyE key) {
            super(ModuleBuildPlan.this, key);
        }

        DorriRiaContextOfXml getContext() {
            return element.context;
        }

        void set(Object resolvedBy, Module element, Exclude exclude) {
            this.resolvedBy = resolvedBy;
            this.element = element;
            this.exclude = Exclude.intersection(this.exclude, exclude);
        }

        /**
         * Product edges are never skipped by the exclude rules.
         */
        protected boolean skipDependency(Edge o) {
            ModuleEdge me = o.castToModuleEdge();
            if (me == null)
                return false;
            else
                return skipDependency(me.getNode().key, me.subsumed);
        }

        /**
         * Looks at this module and at every root selection; root edges are all ModuleEdges because
         * only addModule adds them.
         */
        private boolean hasSourceInput() {
            if (element.isSource())
                return true;
            for (Object eo : initialNode.outgoing.values()) {
                ModuleEdge me = ((Edge) eo).castToModuleEdge();
                if (me.getNode().element.isSource())
                    return true;
            }
            return false;
        }

        /**
         * Order matters: any source input disables all skipping, then subsumed edges are dropped,
         * then this node's exclude, then the plan-wide excludeDeep.
         */
        private boolean skipDependency(KeyE dkey, boolean subsumed) {
            if (hasSourceInput()) {
                /*
                 * With a source module in the input no dependency is skipped.
                 */
                return false;
            } else if (subsumed) {
                return true;
            } else if (exclude.match(dkey)) {
                /*
                 * This means that the module will not be loaded. (Not possible
                 * for source modules.) It might be that the target is loaded,
                 * e.g. if not excluded at other places.
                 */
                return true;
            } else if (excludeDeep.match(dkey)) {
                /*
                 * this means that neither the module, nor any of its
                 * dependencies (=dependencies of these dependencies,...) should
                 * be loaded.
                 */
                return true;
            }
            return false;
        }

        /**
         * Turns the module's XML into edges: module dependencies whose source is "system" are left
         * for setDependencies, which records them as system deps, and subsumed ones are dropped
         * when ignoreSubsumed is set. Product dependencies share one ProductNode per role. Two
         * dependencies with the same key replace each other in outgoing, as it is keyed by dkey.
         */
        private void processDependencies(DorriRiaContextOfXml context,
                boolean ignoreSubsumed) throws DorriRiaException {
            Iterable<ModXml.Dependency> deps = element.xmlOfModuleDependencies();
            for (ModXml.Dependency d : deps) {
                String source = d.source;
                if ("system".equals(source))
                    continue;
                if (d.subsumed && ignoreSubsumed)
                    continue;
                KeyE dkey = context.newModuleKeyE(d);
                Scope dscope = DorriRiaUtil.getScope(d.scope, Scope.MAIN);
                ConfExpr dconfs = DorriRiaUtil.parseConfExpr(d.conf);
                Exclude dexcludes = Exclude.newExclude(d.excludes);
                Backtrace.start("process dependency", dkey);
                try {
                    ModuleNode dnode = addModuleNode(dkey);
                    ConfMapping dmapping = DorriRiaUtil.parseMapping(
                            d.confMapping, ConfMapping.EMPTY);
                    addEdge(new ModuleEdge(this, dnode, dkey, dconfs, dscope,
                            dmapping, d.subsumed, d.loadgroup, source, dexcludes));
                } finally {
                    Backtrace.end(dkey);
                }
            }
            for (ModXml.Product d : element.xmlOfProductDependencies()) {
                String source = d.source;
                KeyE dkey = context.newProductKeyE(d);
                ConfExpr dconfs = DorriRiaUtil.parseConfExpr(d.conf);
                Backtrace.start("process dependency", dkey);
                try {
                    ProductNode dnode = addProductNode(d.role);
                    ConfMapping dmapping = DorriRiaUtil.parseMapping(
                            d.confMapping, ConfMapping.EMPTY);
                    addEdge(new ProductEdge(this, dnode, dkey, dconfs,
                            Scope.MAIN, dmapping, source, d.artifact, d.role));
                } finally {
                    Backtrace.end(dkey);
                }
            }
        }

        /**
         * The processed flag makes the XML read happen once, so the ignoreSubsumed value of the
         * first call decides for all later resolves, even ones with IDE tasks.
         */
        void resolveSelf(boolean ignoreSubsumed) throws DorriRiaException {
            if (processed)
                return;
            processed = true;
            DorriRiaContextOfXml context = element.context.resolveSelf();
            Backtrace.start("process dependencies", context);
            try {
                processDependencies(context, ignoreSubsumed);
            } finally {
                Backtrace.end(context);
            }
        }

        /**
         * A node that no edge resolved has no module and is left out of configuration.
         */
        public boolean ignore() {
            return element == null;
        }

        public void setDependencies() throws DorriRiaException {
            setDependencies(ModuleBuildPlan.this.resolvedFor.getScope());
        }

        /**
         * Builds parent scopes first and wraps their ModuleDeps in the child's, so each scope's
         * deps include its parent's; a scope already set on elementC returns at once, which also
         * stops repeated setup for shared nodes.
         */
        public void setDependencies(Scope scope) throws DorriRiaException {
            if (elementC.getDependencies(scope) != null)
                return;
            Scope pscope = scope.getParent();
            ModuleDeps pdeps = null;
            if (pscope != null) {
                setDependencies(pscope);
                pdeps = elementC.getDependencies(pscope);
            }
            ModuleDeps deps = new ModuleDeps(elementC, scope, pdeps);
            setDependencies(scope, deps);
            elementC.setDependencies(scope, deps);
        }

        /**
         * Unlike resolution, edges here must match the scope exactly and pass their conf
         * expression; checked-in, system and "system"-source dependencies from the XML are
         * filtered the same way.
         */
        private void setDependencies(Scope scope, ModuleDeps deps)
                throws DorriRiaException {
            if (element.META.isExternal())
                return;
            Backtrace.start("setup dependencies", element.context);
            try {
                for (Edge o : outgoing.values()) {
                    if (o.scope != scope || !o.confExpr.evaluate(conf_node))
                        continue;
                    if (skipDependency(o))
                        continue;
                    ModuleEdge me = o.castToModuleEdge();
                    if (me != null) {
                        ModuleC elementC = me.getNode().elementC;
                        deps.addModule(new ModuleDeps.ModuleDep(o.scope,
                                elementC, me.subsumed, me.loadgroup,
                                me.exclude));
                    } else {
                        ProductEdge pe = (ProductEdge) o;
                        ProductC elementC = pe.getNode().elementC;
                        deps.addProduct(new ProductDeps.ProductDep(pe.role,
                                elementC, pe.artifact));
                    }
                }
                ModXml.Dependencies dependenciesXml = element.getMETA().expectMainXml().dependencies;
                for (ModXml.CheckedIn checkedIn : dependenciesXml.checkedIns) {
                    Scope dscope = DorriRiaUtil.getScope(checkedIn.scope, Scope.MAIN);
                    if (scope == dscope
                            && DorriRiaUtil
                                    .evaluateExpr(checkedIn.conf, conf_node))
                        deps.addCheckedIn(deps.new CheckedInDep(
                                dscope, checkedIn.name, checkedIn.type));
                }
                for (ModXml.System system : dependenciesXml.systems) {
                    Scope dscope = DorriRiaUtil.getScope(system.scope, Scope.MAIN);
                    if (scope == dscope
                            && DorriRiaUtil
                                    .evaluateExpr(system.conf, conf_node))
                        deps.addSystem(deps.new SystemDep(
                                dscope, system.name, system.tag));
                }
                for (ModXml.Dependency d : element.xmlOfModuleDependencies()) {
                    Scope dscope = DorriRiaUtil.getScope(d.scope, Scope.MAIN);
                    if ("system".equals(d.source) && scope == dscope
                            && DorriRiaUtil.evaluateExpr(d.conf, conf_node))
                        deps.addSystem(deps.new SystemDep(dscope, d.name, d.tag));
                }
            } finally {
                Backtrace.end(element.context);
            }
        }

        @Override
        void resolveBuilders(BuildTaskSet tasks) throws DorriRiaException {
            // Resolves plugins for this module's configured part before descending into its
            // dependencies.
            resolveBuildPluginsForPart(elementC);
            super.resolveBuilders(tasks);
        }

        public void buildActionListForNode(ActionQueue queue,
                BuildTaskSet tasks) throws Exception {
            ModuleBuildPlan.this.buildActionListForPart(queue, elementC, tasks);
        }

    }

    /**
     * Abstract graph nodes, that store information used to configure a module.
     * Incoming edges add to the effective configuration (with the edge
     * expression as filter).
     * 
     */
    private abstract class Node<K> {

        final K key;

        final Set<Edge> incoming = new HashSet<Edge>();

        /**
         * Insertion order follows the XML declaration order, which decides both which sibling
         * resolves a node first and the order actions are queued.
         */
        final Map<Object, Edge> outgoing = new LinkedHashMap<Object, Edge>();

        /**
         * Null means not configured yet; isConfigured and configure's ordering depend on it.
         */
        ConfMap conf_node = null;

        private BuildTaskSet resolvedFor = BuildTaskSet.NONE;

        Node(ModuleBuildPlan buildPlan, K key) {
            this.key = key;
        }

        abstract DorriRiaContextOfXml getContext();

        public boolean ignore() {
            return false;
        }

        protected boolean skipDependency(Edge o) {
            return false;
        }

        /**
         * Used after configuration: checks scope inclusion, the edge's conf expression against
         * this node's configuration, then the subclass exclude rules.
         */
        private boolean skipDependency(Edge o, Scope scope) {
            if (!scope.includes(o.scope))
                return true;
            if (!o.confExpr.evaluate(conf_node))
                return true;
            return skipDependency(o);
        }

        void addOutgoing(Edge e) {
            outgoing.put(e.dkey, e);
        }

        void addIncoming(Edge e) {
            incoming.add(e);
        }

        void addEdge(Edge e) {
            addOutgoing(e);
            e.to.addIncoming(e);
        }

        void resolve(BuildTaskSet tasks) throws DorriRiaException {
            if (resolvedFor.includes(tasks))
                return;
            resolvedFor = resolvedFor.combine(tasks);
            // Subsumed dependencies are only kept for task sets that include IDE tasks.
            resolveSelf(!tasks.hasIDE());
            resolveDependencies(tasks);
        }

        void resolveSelf(boolean subsumed) throws DorriRiaException {
            // nothing
        }

        /**
         * Resolves all eligible edges of this node before descending, so siblings decide shared
         * nodes in declaration order ahead of anything deeper. Conf expressions are not checked
         * here because conf_node is only built later by configure.
         */
        void resolveDependencies(BuildTaskSet tasks) throws DorriRiaException {
            DorriRiaContextOfXml fromContext = getContext();
            Scope scope = tasks.getScope();
            Backtrace.start("resolve dependencies" + (this == initialNode ? " top":""), fromContext);
            try {
                report.startResolve(fromContext, "module dependencies");
                List<Edge> resolved = new ArrayList<Edge>(outgoing.size());
                for (Edge o : outgoing.values()) {
                    if (!scope.includes(o.scope))
                        continue;
                    if (skipDependency(o))
                        continue;
                    o.resolveTarget(fromContext);
                    resolved.add(o);
                }
                report.endResolve();
                for (Edge o : resolved) {
                    o.getNode().resolve(tasks);
                }
            } finally {
                Backtrace.end(fromContext);
            }

        }

        void resolveBuilders(BuildTaskSet tasks) throws DorriRiaException {
            Backtrace.start("resolve builders", key);
            try {
                Scope scope = tasks.getScope();
                for (Edge o : outgoing.values()) {
                    if (skipDependency(o, scope))
                        continue;
                    o.getNode().resolveBuilders(tasks);
                }
            } finally {
                Backtrace.end(key);
            }

        }

        boolean isConfigured() {
            return conf_node != null;
        }

        /**
         * A node can be configured only once every node pointing to it is, since their edge confs
         * feed its configuration.
         */
        boolean isConfigurable() {
            for (Edge e : incoming) {
                if (!e.from.isConfigured())
                    return false;
            }
            return true;
        }

        /**
         * The configuration is the merge of all incoming edge confs (plus groupConfs for source
         * modules); each outgoing edge then gets its own conf through its mapping, but only if its
         * conf expression holds.
         */
        void configure() throws DorriRiaException {
            ConfMap.Builder builder = new ConfMap.Builder();
            for (Edge e : incoming) {
                if (e.conf != null)
                    builder.addAll(e.conf);
            }
            if (this instanceof ModuleNode) {
                Module m = ((ModuleNode) this).element;
                if (m.isSource())
                    builder.addAll(groupConfs);
            }
            conf_node = builder.build();
            for (Edge o : outgoing.values()) {
                if (o.confExpr.evaluate(conf_node))
                    o.conf = o.confMapping.evaluate(conf_node);
            }
        }

        void collectProductPlans(Map<String, BuildPlan> plans, Scope scope)
                throws DorriRiaException {
            Backtrace.start("collect product plans", key);
            try {
                for (Edge o : outgoing.values()) {
                    if (skipDependency(o, scope))
                        continue;
                    o.to.collectProductPlans(plans, scope);
                }
            } finally {
                Backtrace.end(key);
            }
        }

        /**
         * Modules outside the workspace cannot be set up in the IDE, so IDE setup and unsetup
         * become release and clean builds for them.
         */
        private BuildTaskSet requiredTasks(ElementC elementC, BuildTaskSet tasks) {
            if (!elementC.element.isWorkspace()) {
                tasks = tasks.replace(BuildTask.eclipse_unsetup,
                        BuildTask.build_clean);
                tasks = tasks.replace(BuildTask.eclipse_setup,
                        BuildTask.build_release);
            }
            return tasks;
        }

        public void buildActionListForNode(ActionQueue queue, BuildTaskSet tasks) throws Exception {
        }

        /**
         * Queues dependencies depth first before the node's own actions, so each module follows
         * what it needs; product edges are passed over because their plans were queued earlier.
         */
        public void buildActionList(ActionQueue queue, BuildTaskSet tasks)
                throws Exception {
            Backtrace.start("plan", key);
            try {
                Scope scope = tasks.getScope();
                for (Edge o : outgoing.values()) {
                    if (skipDependency(o, scope))
                        continue;
                    ModuleEdge me = o.castToModuleEdge();
                    if (me == null)
                        continue;
                    ModuleC moduleC = me.getNode().elementC;
                    BuildTaskSet nodeTasks = requiredTasks(moduleC, tasks);
                    me.getNode().buildActionList(queue, nodeTasks);
                }

                buildActionListForNode(queue, tasks);
            } finally {
                Backtrace.end(key);
            }
        }

        /**
         * prints some details about this node (for debugging purposes)
         */
        @Override
        public String toString() {
            return key
                    + " "
                    + (conf_node == null ? "[unconfigured]" : "" + conf_node);
        }
    }

    private class ProductNode extends ElementNode<String, Product, ProductC> {

        ProductNode(String key) {
            super(ModuleBuildPlan.this, key);
        }

        @Override
        DorriRiaContextOfXml getContext() {
            return element.context;
        }

        /**
         * The product's own plan is resolved and configured for a release build as soon as the
         * product node is configured.
         */
        @Override
        void configure() throws DorriRiaException {
            super.configure();
            BuildPlan subplan = dorriria.getBuildPlan(elementC);
            subplan.resolveAndConfigure(BuildTaskSet.NONE
                    .with(BuildTask.build_release));
        }

        /**
         * Does not descend into the product's dependencies; its subplan handles them when queued.
         */
        @Override
        void collectProductPlans(Map<String, BuildPlan> plans, Scope scope)
                throws DorriRiaException {
            BuildPlan subplan = dorriria.getBuildPlan(elementC);
            plans.put(key, subplan);
        }
    }

    /**
     * Walks resolvedBy from edge to source node up to the root. Example: C reached by edge B→C, B
     * by edge A→B, A selected, gives "    C", " <- B", " <- A", " <- Selected", each on its own
     * line.
     */
    public static String formatResolutionPath(KeyE resolved,
            Object initialResolvedBy) {
        StringBuilder path = new StringBuilder();
        String prefix = "    ";
        path.append(prefix + resolved + "\n");
        Object resolvedBy = initialResolvedBy;
        while (resolvedBy instanceof ModuleEdge) {
            ModuleEdge edge = (ModuleEdge) resolvedBy;
            ModuleNode mn = (ModuleNode) edge.from;
            resolvedBy = mn.resolvedBy;
            path.append(" <- " + mn.element.key + "\n");
        }
        path.append(" <- " + "Selected\n");
        return path.toString();
    }
}
