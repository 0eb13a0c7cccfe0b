/*
 * A line-oriented report writer in which subclasses supply only output. Stream prints to a
 * PrintStream, while Memory collects the text for toString.
 */
package dorriria.base;

import dorriria.util.StringUtil;

import java.io.PrintStream;

public abstract class ReportBuilder {

    protected abstract void output(String msg);

    protected void outputn(String msg) {
        output(msg);
        output("\n");
    }

    public void header(String msg) {
        // The message must be non-empty. Its first character is the fill for StringUtil.rpad at
        // width 120, so a banner starting with "!" is extended with more "!".
        char padding = msg.charAt(0);
        outputn(StringUtil.rpad(120, msg, padding));
    }

    public void line(String msg) {
        outputn(msg);
    }

    public static class Stream extends ReportBuilder {

        final PrintStream out;

        public Stream(PrintStream out) {
            this.out = out;
        }

        @Override
        protected void output(String msg) {
            out.print(msg);
        }
    }

    public static class Memory extends ReportBuilder {

        final StringBuilder sb = new StringBuilder(1024);

        @Override
        protected void output(String msg) {
            sb.append(msg);
        }

        public String toString() {
            return sb.toString();
        }
    }

}
