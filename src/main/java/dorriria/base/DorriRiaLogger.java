/*
 * A Logger that records warnings and prints reports of warnings, errors and exception chains
 * through a ReportBuilder. Sub-loggers forward each warning up the parent chain, so only the root
 * logger holds the list and can report the collected warnings at the end. Exception reports walk
 * the cause chain. They show stack frames only for throwables outside the project's own exception
 * types, or for every throwable when debug is set.
 */
package dorriria.base;

import dorriria.api.log.ISwitch;
import dorriria.api.plugin.BuildPluginException;
import dorriria.api.repo.RepositoryPluginException;
import dorriria.util.Logger;

import java.io.PrintStream;
import java.util.LinkedList;
import java.util.List;

public class DorriRiaLogger extends Logger {

    /**
     * Non-null only on the root logger; sub-loggers hold null and pass their warnings to the
     * parent.
     */
    public final List<Warning> warnings;
    final boolean debug;
    private final DorriRiaLogger parent;

    public static DorriRiaLogger newRootLogger(boolean debug) {
        return newRootLogger(debug, system_err);
    }

    public static DorriRiaLogger newRootLogger(boolean debug, PrintStream out) {
        return new DorriRiaLogger(out, debug);
    }

    protected DorriRiaLogger(PrintStream out, boolean debug) {
        super(out);
        this.debug = debug;
        this.parent = null;

        warnings = new LinkedList<Warning>();
    }

    protected DorriRiaLogger(DorriRiaLogger parent, String name, ISwitch onSwitch,
            String indent, String prefix, Object identity) {
        super(parent, name, onSwitch, indent, prefix, identity);
        // Sub-loggers inherit the debug flag from their parent when they are created.
        this.debug = parent.debug;
        this.warnings = null;
        this.parent = parent;
    }

    @Override
    protected DorriRiaLogger newSubLoggerInstance(String name, ISwitch onSwitch,
            String indent, String prefix, Object identity) {
        return new DorriRiaLogger(this, name, onSwitch, indent, prefix,
                identity);
    }

    private void addWarning(Warning w) {
        if (parent == null)
            warnings.add(w);
        else
            parent.addWarning(w);
    }

    @Override
    protected void doLogWarning(Warning w) {
        addWarning(w);
        ReportBuilder report = new ReportBuilder.Stream(out);
        printReportOfWarning(report, w);
    }

    public void printReportOfWarning(ReportBuilder report, Warning warning) {

        report.line("[WARNING]" + warning.message);
        if (warning.throwable != null) {
            printReportOfException(report, warning.throwable);
        }
    }

    public void printReportOfError(ReportBuilder report, Throwable t,
            String versionCode) {

        report.line("");
        report.header("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        report.header("!!!!!!!!! ERROR          (" + versionCode + ") !!!!!!");
        report.header("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        report.line("");
        printReportOfException(report, t);
        report.line("");
        report.header("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

    }

    public void printReportOfException(ReportBuilder report, Throwable t) {

        StackTraceElement[] causedTrace = null;
        while (true) {

            report.line("    " + t);

            Throwable c = t.getCause();

            // DorriRiaException and the two plugin exception types count as expected failures
            // whose message is enough without stack frames.
            boolean handled = (t instanceof DorriRiaException)
                    || (t instanceof RepositoryPluginException)
                    || (t instanceof BuildPluginException);

            StackTraceElement[] trace = t.getStackTrace();

            if ((!handled) || debug) {

                if (causedTrace == null) {
                    for (int i = 0; i < trace.length; i++) {
                        report.line("    \tat " + trace[i]);
                    }
                } else {
                    // Walks both traces from the bottom while frames match, as
                    // Throwable.printStackTrace does for causes. For example, a cause with 5
                    // frames whose last 3 equal the last 3 of the enclosing 7-frame trace ends
                    // with m = 1, so frames 0 and 1 are printed, followed by "... 3 more".
                    int m = trace.length - 1, n = causedTrace.length - 1;
                    while (m >= 0 && n >= 0 && trace[m].equals(causedTrace[n])) {
                        m--;
                        n--;
                    }
                    int framesInCommon = trace.length - 1 - m;
                    for (int i = 0; i <= m; i++) {
                        report.line("    \tat " + trace[i]);
                    }
                    if (framesInCommon != 0)
                        report.line("    \t... " + framesInCommon + " more");
                }
            }

            boolean handledCause = false;
            if (t instanceof DorriRiaException)
                handledCause = ((DorriRiaException) t).handledCause;

            // Stops at a missing cause, at a throwable that is its own cause, or at a handledCause
            // exception when debug is off.
            if ((c == null) || (t == c) || (handledCause && !debug)) {
                break;
            } else {
                report.line("    ... caused by ...");
                t = c;
                // The enclosing trace is remembered even when its frames were not printed, so the
                // next cause is still trimmed against it.
                causedTrace = trace;
            }
        }
    }

    public void printReportOfWarnings(ReportBuilder report) {
        // Reads the list held by this logger and prints nothing when that list is empty.
        if (warnings.size() > 0) {
            report.header(
                    "?????????????????????????????????????????????????????????");
            report.header(
                    "??????? There were " + warnings.size() + " warnings!? ??");
            report.header(
                    "?????????????????????????????????????????????????????????");
            report.line("");
            for (Warning w : warnings) {
                printReportOfWarning(report, w);
            }
            report.line("");
            report.header(
                    "?????????????????????????????????????????????????????????");
            report.line("");
        }
    }
}
