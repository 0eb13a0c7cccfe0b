/*
 * A checked exception that carries a Category rendered into its message, plus a flag telling
 * reports not to descend into the cause. The factory methods choose the category. Each constructor
 * prefixes the message with the bracketed category, and Backtrace then appends the current task's
 * open lines.
 */
package dorriria.base;

import dorriria.api.repo.RepositoryPluginException;

public class DorriRiaException extends Exception {

    public final Category category;
    /**
     * True only for exceptions built by newConfProblem with a cause; DorriRiaLogger then stops
     * printing the cause chain at this exception unless debug is on.
     */
    public final boolean handledCause;

    enum Category {
        bad_request, plugin_problem, conf_problem, internal_error, repository_issue,
        not_possible, uncategorised_problem;

        @Override
        public String toString() {
            // Replaces underscores, so conf_problem prints as "conf problem" inside the message
            // prefix.
            return super.toString().replace('_', ' ');
        }
    }

    private DorriRiaException(String msg, Throwable t, Category category) {
        this(msg, t, category, false);
    }

    private DorriRiaException(String msg, Throwable t, Category category,
            boolean handledCause) {
        // For example, newBadRequest("x") inside a task with one open line gives the message "[bad
        // request] x", followed by that line's verb and key from topTrace.
        super(Backtrace.modifyMessage("[" + category + "] " + msg), t);
        this.category = category;
        this.handledCause = handledCause;
    }

    public static DorriRiaException wrapPluginException(String msg,
            RepositoryPluginException e) {
        // Plugin exceptions are filed under uncategorised problem.
        return newProblem(msg, e);
    }

    public static DorriRiaException wrapException(String msg, Throwable t) {

        // A throwable that is already a DorriRiaException is wrapped as not_possible; any other
        // throwable becomes an internal error.
        if (t instanceof DorriRiaException) {
            return new DorriRiaException(msg, t, Category.not_possible);
        } else {
            return newInternalError(msg, t);
        }
    }

    public static DorriRiaException newBadRequest(String msg) {
        return new DorriRiaException(msg, null, Category.bad_request);
    }

    public static DorriRiaException newRepoIssue(String msg) {
        return new DorriRiaException(msg, null, Category.repository_issue);
    }

    public static DorriRiaException newRepoIssue(String msg, Throwable cause) {
        return new DorriRiaException(msg, cause, Category.repository_issue);
    }

    public static DorriRiaException newPluginProblem(String msg) {
        return new DorriRiaException(msg, null, Category.plugin_problem);
    }

    public static DorriRiaException newPluginProblem(String msg, Throwable cause) {
        return new DorriRiaException(msg, cause, Category.plugin_problem);
    }

    public static DorriRiaException newConfProblem(String msg) {
        return new DorriRiaException(msg, null, Category.conf_problem);
    }

    public static DorriRiaException newConfProblem(String msg, Throwable cause) {
        return new DorriRiaException(msg, cause, Category.conf_problem, true);
    }

    public static DorriRiaException newInternalError(String msg) {
        return new DorriRiaException(msg, null, Category.internal_error);
    }

    public static DorriRiaException newInternalError(String msg, Throwable cause) {
        return new DorriRiaException(msg, cause, Category.internal_error);
    }

    @Deprecated
    public static DorriRiaException newProblem(String msg) {
        return newProblem(msg, null);
    }

    @Deprecated
    public static DorriRiaException newProblem(String msg, Throwable cause) {
        return new DorriRiaException(msg, cause, Category.uncategorised_problem);
    }

    @Deprecated
    public static DorriRiaException newError(String msg, Throwable cause) {
        return new DorriRiaException(msg, cause, Category.internal_error);
    }

    @Override
    public String toString() {
        // Returns the full message, with its category prefix and backtrace, without the class name
        // that Throwable.toString would add.
        return getMessage();
    }
}
