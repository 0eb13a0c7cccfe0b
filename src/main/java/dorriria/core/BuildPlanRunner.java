/*
 * Drives one build of a main plan for a single task in three fixed phases: resolve and configure
 * the plan graph, plan actions into the DorriRia's shared queue, then execute that queue. The
 * order matters because action planning walks the builder plans that resolution creates, and
 * execution runs whatever planning queued. Subclasses supply the DorriRia instance, a key used for
 * task tracking, and an entry point go(). Progress and each queued or executed action are written
 * to the DorriRia's logger, numbered with a fixed width.
 */
package dorriria.core;

import dorriria.base.DorriRiaException;
import dorriria.base.DorriRiaLogger;
import dorriria.base.Task;
import dorriria.core.impl.BuildTask;
import dorriria.core.impl.BuildTaskSet;
import dorriria.util.StringUtil;

public abstract class BuildPlanRunner {

    protected abstract DorriRia getDorriRia();

    protected DorriRiaLogger getLogger() {
        return getDorriRia().logger;
    }

    public abstract String getKey();

    public abstract void go() throws Exception;

    protected void log(String msg) {
        getLogger().log(msg);
    }

    protected void loge(String msg) {
        // Each line of a multi-line message gets its own "!! " prefix.
        for (String line : msg.split("\n")) {
            getLogger().log("!! " + line);
        }
    }

    public void go(BuildPlan mainPlan, BuildTask task) throws Exception {
        // The whole build runs with a task set made from just the requested task.
        BuildTaskSet tasks = new BuildTaskSet(task);

        log("");
        log("");
        log("////////////////////////////////////");
        log("////// Resolve And Configure ///////");
        log("");
        resolveAndConfigure(mainPlan, tasks);

        log("");
        log("");
        log("////////////////////////////");
        log("////// Plan Task List //////");
        log("");
        buildActionList(mainPlan, tasks);

        log("");
        log("");
        log("//////////////////////////");
        log("////// Execute Plan //////");
        log("");
        // This is the same queue that buildActionList filled.
        run(getDorriRia().queue);
    }


    protected void resolveAndConfigure(BuildPlan mainPlan, BuildTaskSet tasks) throws DorriRiaException {
        mainPlan.resolveAndConfigure(tasks);

        // In debug mode lists every registered plan key, including builder plans created during
        // resolution.
        if (getDorriRia().isDEBUG()) {
            log("");
            log("Build Plans");
            for (Object k : getDorriRia().buildPlans.keySet()) {
                log("  " + k);
            }

        }
    }

    private int taskNoDigitsRequired() {
        // number of decimal digits in the queue size
        int n = getDorriRia().queue.size();
        // Counts how many times n can be divided by ten. For size 123: 123 becomes 12 (2 digits),
        // then 1 (3 digits), and the loop stops, giving 3. Sizes from 0 to 9 give 1.
        int digits = 1;
        for (; n >= 10; n /= 10, digits++) ;
        return digits;
    }

    protected void buildActionList(BuildPlan mainPlan, BuildTaskSet tasks) throws Exception {
        String key = getKey();
        DorriRia dorriria = getDorriRia();
        ActionQueue queue = dorriria.queue;

        Task.start("plan actions", key);
        try {

            mainPlan.buildActionList(queue, tasks);

        } finally {
            Task.end(key);
        }

        // Removing duplicates before numbering means indices and digit width count only the
        // distinct actions that will run.
        queue.removeDuplicates();

        int i = 1;
        int digits = taskNoDigitsRequired();
        for (Action action : queue) {
            // Indices start at 1 and follow queue order, which puts builder actions before those
            // of their dependants.
            action.index = i++;
            log((action.formatNumber(digits)) + " - queued " + StringUtil.rpad(7, "" + action.getStatus().displayString()) + " " + action.format());
        }
    }

    protected void run(ActionQueue queue) throws Exception {
        int digits = taskNoDigitsRequired();
        for (Action action : queue) {

            // A done action is skipped unless the noSkipping option forces it to run again.
            boolean skipping = action.getStatus() == ActionStatus.done && !getDorriRia().options.noSkipping;
            String verb = skipping ? "skipping" : "executing";
            log((action.formatNumber(digits)) + " - " + verb + "  " + action + " -");
            // Set to a newline while the action runs and reset to null after finish.
            getLogger().setProvisionalHeading("\n");

            if (!skipping) {
                action.run(getLogger());
            }

            // Called both for skipped and for executed actions, with the flag telling which.
            action.finish(skipping);

            getLogger().setProvisionalHeading(null);
        }
    }


}
