/*
 * Tracks, per task, a stack of (verb, key) lines describing the work in progress, and uses it both
 * to detect cycles and to enrich error messages. Each Task owns one Backtrace, and the static
 * methods act on the current thread's task via Task.get(). start pushes a line only after checking
 * that no equal line is already open in this task or any ancestor task. end pops that line, and
 * modifyMessage appends the open lines to exception messages.
 */
package dorriria.base;

import dorriria.util.tuple.Pair;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

public class Backtrace {

    final Task task;

    private static Backtrace get() {
        Task t = Task.get();
        if (t == null)
            return null;
        return t.backtrace;
    }

    /**
     * Called from the DorriRiaException constructor. Outside a task the message comes back
     * unchanged; inside one, the open lines are appended, innermost first.
     */
    static String modifyMessage(String msg) {

        Backtrace bt = get();
        if (bt == null)
            return msg;

        return msg + bt.topTrace();
    }

    public static void start(String verb, Object key) throws DorriRiaException {
        get().start_(verb, key, false);
    }

    public static void end(Object key) {
        get().end_(key);
    }

    public static void checkCycle(String verb, Object key)
            throws DorriRiaException {
        get().checkCycle_(verb, key);
    }

    Backtrace(Task task) {
        this.task = task;
    }

    final Deque<Line> stack = new ArrayDeque<Line>();

    /**
     * Searches this task's stack and then each ancestor's, so re-entering work that is already
     * open higher up the task chain counts as a cycle.
     */
    private boolean isCycle(Line l) {
        for (Task t = task; t != null; t = t.parent) {
            if (t.backtrace.stack.contains(l))
                return true;
        }
        return false;
    }

    private void checkCycle(Line l) throws DorriRiaException {

        if (isCycle(l)) {
            // Pushed only for the duration of the throw, so the "Cycle" exception's message, built
            // from topTrace, shows the repeated line; the finally block pops it and leaves the
            // stack unchanged.
            stack.push(l);
            try {
                throw DorriRiaException.newConfProblem("Cycle");
            } finally {
                stack.pop();
            }
        }
    }

    private void checkCycle_(String verb, Object key) throws DorriRiaException {
        Line l = new Line(verb, key);
        checkCycle(l);
    }

    void start_(String verb, Object key, boolean spacer)
            throws DorriRiaException {

        Line l = new Line(verb, key);

        checkCycle(l);

        stack.push(l);

    }

    /**
     * The popped line's key must be the very same object that was passed to start; this is checked
     * by identity when assertions are enabled.
     */
    void end_(Object key) {
        Line r = stack.pop();
        assert (r.getKey() == key);
    }

    public String topTrace() {
        StringBuilder r = new StringBuilder();
        // ArrayDeque iterates from the head, where push inserts, so lines come out innermost
        // first.
        for (Iterator<Line> it = stack.iterator(); it.hasNext();) {
            Line l = it.next();
            r.append("\n    " + l.getVerb());
            r.append("\n        " + l.getKey());
        }
        return r.toString();
    }

    @Override
    public String toString() {
        StringBuilder r = new StringBuilder();

        for (Task t = task; t != null; t = t.parent) {
            if (t != task)
                r.append("\n---------------");
            for (Iterator<Line> it = t.backtrace.stack.iterator(); it.hasNext();) {
                Line l = it.next();
                r.append("\n    " + l.getVerb());
                r.append("\n        " + l.getKey());
            }
        }

        return r.toString();
    }

    private static class Line extends Pair<String, Object> {
        public Line(String verb, Object key) {
            super(verb, key);
        }

        public String getVerb() {
            return a;
        }

        public Object getKey() {
            return b;
        }
    }

}
