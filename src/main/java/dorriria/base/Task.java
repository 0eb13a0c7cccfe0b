/*
 * A per-thread stack of nested tasks, each with an optional logger and its own Backtrace. start
 * creates a child of the current task, makes it current and opens its first backtrace line. end,
 * given the same key, pops that line and makes the parent current again, so calls must nest
 * strictly.
 */
package dorriria.base;

import dorriria.api.log.ILogger;

public class Task {

    private static final ThreadLocal<Task> threadLocal = new ThreadLocal<Task>();
    public final ILogger logger;
    final Backtrace backtrace;
    final Task parent;

    public static Task get() {
        return threadLocal.get();
    }

    public static Task expect() {
        Task r = get();
        if (r == null)
            throw new Error("Not in task!");
        return r;
    }

    public static Task start(String verb, Object key) throws DorriRiaException {
        return start(verb, key, null);
    }

    public static Task start(String verb, Object key, ILogger logger)
            throws DorriRiaException {

        Task parent = get();

        Task task = new Task(parent, logger);

        // The new task becomes current before start_ runs, so a cycle exception's message is built
        // from this task's backtrace.
        threadLocal.set(task);

        task.backtrace.start_(verb, key, true);

        return task;
    }

    public static void end(Object key) {

        Task task = expect();

        Task parent = task.parent;

        task.backtrace.end_(key);
        threadLocal.set(parent);
    }

    private Task(Task parent, ILogger logger) {
        this.parent = parent;
        this.backtrace = new Backtrace(this);
        this.logger = logger;
    }

    @Override
    public String toString() {
        return backtrace.toString();
    }

}
