/*
 * Receives the events of build resolution. startResolve and endResolve bracket the resolution of
 * one context, and resolve, configure and queueAction report individual steps. Verbose and
 * Database keep a stack across those brackets, so every start needs a matching end. Tee forwards
 * each event to several reports in order. Terse logs resolutions and non-empty configurations,
 * each distinct message only once. Verbose logs every event, indented by nesting depth. Database
 * records, for each key, its outgoing and incoming resolutions and the tasks queued for it.
 */
package dorriria.core;

import dorriria.api.log.ILogger;
import dorriria.core.conf.ConfMap;
import dorriria.core.impl.BuildTask;
import dorriria.core.impl.BuildTaskSet;
import dorriria.core.impl.DependencyType;
import dorriria.core.impl.KeyE;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;

public interface BuildResolutionReport {

    void startResolve(DorriRiaContext context, String dependencyType);

    void endResolve();

    void resolve(DependencyType dependencyType, KeyE k0, Element resolved);

    void configure(KeyE k0, ConfMap conf);

    void queueAction(KeyE key, BuildTask task);

    static class Tee implements BuildResolutionReport {

        /**
         * Every event is forwarded to each sub-report in the order they were passed to the
         * constructor.
         */
        final BuildResolutionReport[] subs;

        public Tee(BuildResolutionReport ... subs) {
            this.subs = subs;
        }


        public void resolve(DependencyType dependencyType, KeyE k0, Element resolved) {
            for (BuildResolutionReport bsr : subs) {
                bsr.resolve(dependencyType, k0, resolved);
            }
        }

        public void configure(KeyE k0, ConfMap conf) {
            for (BuildResolutionReport bsr : subs) {
                bsr.configure(k0, conf);
            }
        }

        public void startResolve(DorriRiaContext context, String dependencyType) {
            for (BuildResolutionReport bsr : subs) {
                bsr.startResolve(context, dependencyType);
            }
        }

        public void endResolve() {
            for (BuildResolutionReport bsr : subs) {
                bsr.endResolve();
            }
        }

        public void queueAction(KeyE key, BuildTask task) {
            for (BuildResolutionReport bsr : subs) {
                bsr.queueAction(key, task);
            }
        }
    }

    static class Terse implements BuildResolutionReport {

        final ILogger logger;

        public Terse(ILogger logger) {
            this.logger = logger;
        }

        /**
         * Keeps every message already written for the life of this report, so repeated identical
         * messages reach the logger only once.
         */
        Set done = new HashSet();

        private void log(String msg) {
            if (!done.contains(msg)) {
                logger.log(msg);
                done.add(msg);
            }
        }

        public void resolve(DependencyType dependencyType, KeyE k0, Element resolved) {
            log("  resolve: " + Verbose.resolutionMessage(k0, resolved.key));
        }

        public void configure(KeyE k0, ConfMap conf) {
            // Empty configurations are not logged at all.
            if (!conf.isEmpty()) {
                log("configure: " + k0 + " <--- " + conf);
            }
        }

        public void startResolve(DorriRiaContext context, String dependencyType) {
        }

        public void endResolve() {
        }

        public void queueAction(KeyE key, BuildTask task) {
        }

    }

    static class Verbose implements BuildResolutionReport {

        final ILogger logger;

        /**
         * Prints just k1 when both versions match. Otherwise it appends an arrow and k2's version,
         * so a selection resolved to a different version shows as "k1 -> version".
         */
        static String resolutionMessage(KeyE k1, KeyE k2) {
            if (k1.version.equals(k2.version)) {
                return k1 + "";
            } else {
                return k1 + " -> " + k2.version;
            }
        }

        public Verbose(ILogger logger) {
            this.logger = logger;
        }

        final Stack<DorriRiaContext> stack = new Stack<DorriRiaContext>();
        /**
         * Starts at two spaces, grows by four on each startResolve and shrinks by four on each
         * endResolve, so an unmatched endResolve at the base level throws.
         */
        private String indent = "  ";

        public void startResolve(DorriRiaContext context, String dependencyType) {
            logger.log(indent + dependencyType + " of " + context);
            indent = indent + "    ";
            stack.push(context);
        }

        public void endResolve() {
            stack.pop();
            indent = indent.substring(0, indent.length() - 4);
        }

        public void resolve(DependencyType dependencyType, KeyE k0, Element resolved) {
            logger.log(indent + "resolve: " + resolutionMessage(k0, resolved.key));
            // The project directory is logged only for working versions, and only when more than
            // one workspace is open.
            if (resolved.key.version.isWorking() ) {
                DorriRia dorriria = resolved.dorriria;
                if (dorriria.WORKSPACES.getWorkspaceCount() > 1) {
                    logger.log(indent + resolved.dorriria.formatAsDisplayPath(resolved.getProjectDirectory()));
                }
            }
        }

        public void configure(KeyE k0, ConfMap conf) {
            logger.log(indent + "configure: " + k0 + " <--- " + conf);
        }

        public void queueAction(KeyE key, BuildTask task) {
            logger.log(indent + "queue: " + key + " - " + task);
        }

    }

    public class Database implements BuildResolutionReport {

        /**
         * One resolution edge: the dependency type, the key that was selected and the key it
         * resolved to. Equality, hashing and ordering all use these three fields.
         */
        public static class ResolvedKey implements Comparable<ResolvedKey> {

            public final DependencyType depType;
            public final KeyE selected;
            public final KeyE resolved;


            ResolvedKey(DependencyType depType, KeyE selected, KeyE resolved) {
                // Only depType is checked here; a null selected or resolved key fails later, in
                // compareTo, equals or hashCode.
                if (depType == null) throw new NullPointerException();
                this.depType = depType;
                this.selected = selected;
                this.resolved = resolved;
            }

            public boolean isDifferent() {
                return !selected.equals(resolved);
            }


            public int compareTo(ResolvedKey b) {
                // order by dependency type, then selected key, then resolved key
                int r = depType.compareTo(b.depType);
                if (r != 0) return r;
                r = selected.compareTo(b.selected);
                if (r != 0) return r;
                r = resolved.compareTo(b.resolved);
                return r;

            }

            @Override
            public int hashCode() {
                // The sum of the three hashes is consistent with equals, because equal keys have
                // equal parts.
                return depType.hashCode() + selected.hashCode() + resolved.hashCode();
            }

            @Override
            public boolean equals(Object obj) {
                // Equality compares what compareTo and hashCode compare.
                if (!(obj instanceof ResolvedKey)) return false;
                ResolvedKey b = (ResolvedKey) obj;
                if (!depType.equals(b.depType)) return false;
                if (!resolved.equals(b.resolved)) return false;
                if (!selected.equals(b.selected)) return false;
                return true;
            }

        }

        public static class Entry {
            public final Object key;

            /**
             * A TreeSet ordered by compareTo, so the same resolution reported twice from a context
             * is stored once.
             */
            public final Set<ResolvedKey> outgoing = new TreeSet<ResolvedKey>();

            // string keys sort before all other keys
            public final Map<Comparable, ResolvedKey> incoming = new TreeMap<Comparable, ResolvedKey>(new Comparator<Comparable>() {
                public int compare(Comparable o1, Comparable o2) {
                    // Non-equal keys of the same kind, both strings or both non-strings, fall back
                    // to their natural compareTo, so any non-string context keys must be
                    // comparable with each other.
                    if (o1.equals(o2)) return 0;

                    boolean s1 = o1 instanceof String;
                    boolean s2 = o2 instanceof String;
                    if (s1 != s2) {
                        return (s1 ? -1 : 1);
                    }

                    return o1.compareTo(o2);
                }
            });

            /**
             * Starts as NONE and only grows, through combine and with.
             */
            private BuildTaskSet tasks = BuildTaskSet.NONE;

            public BuildTaskSet getTasks() {
                return tasks;
            }

            public void addTasks(BuildTaskSet tasks1) {
                this.tasks = tasks.combine(tasks1);
            }

            public void addTask(BuildTask task) {
                this.tasks = tasks.with(task);
            }

            Entry(Object key) {
                this.key = key;
            }


        }

        /**
         * Holds entries for both context keys and the KeyE keys of resolved or queued elements,
         * each created on first use by getEntry.
         */
        public final Map<Object, Entry> entries = new HashMap<Object, Entry>();

        private final Stack<DorriRiaContext> stack = new Stack<DorriRiaContext>();


        private DorriRiaContext context() {
            return stack.peek();
        }

        private Comparable currentKey() {
            // The context key is cast to Comparable because it is used as a key in an Entry's
            // incoming TreeMap.
            return (Comparable) context().getKey();
        }


        public void startResolve(DorriRiaContext context, String dependencyType) {
            stack.push(context);
        }

        public void endResolve() {
            stack.pop();
        }

        public Entry getEntry(Object key) {
            Entry entry = entries.get(key);
            if (entry == null) {
                entry = new Entry(key);
                entries.put(key, entry);
            }
            return entry;
        }

        public void resolve(DependencyType depType, KeyE k0, Element resolved) {
            KeyE k1 = resolved.key;
            ResolvedKey rk = new ResolvedKey(depType, k0, k1);
            // Needs an enclosing startResolve, since peek on an empty stack throws
            // EmptyStackException.
            getEntry(currentKey()).outgoing.add(rk); // current context entry
            // Indexed by context key, so a later resolution of the same element from the same
            // context replaces the earlier one.
            getEntry(k1).incoming.put(currentKey(), rk); // resolution location entry
        }

        public void configure(KeyE key, ConfMap conf) {

        }

        public void queueAction(KeyE key, BuildTask task) {
            // Does not use the context stack, so actions can be recorded outside any resolve
            // bracket.
            Entry e = getEntry(key);
            e.addTask(task);
        }

    }
}
