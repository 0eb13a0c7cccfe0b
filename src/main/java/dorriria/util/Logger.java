/*
 * Indented, hierarchical logger that writes to one PrintStream shared by a root logger and all
 * loggers derived from it. Loading the class replaces System.out and System.err with streams that
 * mark and indent each line under the logger in the static field current. Named sub-loggers indent
 * by depth, and prime prints separator or heading lines whenever output moves to a logger of
 * another identity. A provisional heading set on a logger or any of its ancestors is printed once,
 * just before the next output. A logger is on only while its own switch and every ancestor's
 * switch are on.
 */
package dorriria.util;

import dorriria.api.log.ILogger;
import dorriria.api.log.ISwitch;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public class Logger implements ILogger, Appendable
{
	/**
	 * The real stderr and stdout are captured before interceptStd replaces them, so root loggers do
	 * not write into the intercept streams.
	 */
	protected static final PrintStream system_err = System.err;
	protected static final PrintStream system_out = System.out;

	/**
	 * Shared by all loggers: the newest root logger or the logger that last switched output
	 * through prime. The intercept streams and prime both read it.
	 */
	static Logger current;

	/**
	 * Before the first byte of each line it prints current's indent, the marker m and a space, so
	 * captured stdout lines show "~" and stderr lines show "!".
	 */
	private static PrintStream newInterceptStream(final char m)
	{
		return new PrintStream(new OutputStream()
		{
			private boolean nl=true;
			@Override
			public void write(int b) throws IOException
			{
				if (nl)
				{
					current.out.print(current.indent + m +" ");
					nl=false;
				}
				if (b == '\n')
				{
					nl=true;
				}
				// The byte goes on as it is, so a character encoded in several bytes arrives whole.
				current.out.write(b);
			}
		});
	}
	
	private static void interceptStd()
	{
		System.setErr(newInterceptStream('!'));
		System.setOut(newInterceptStream('~'));
	}
	
	private static ISwitch ALWAYS_ON=new ISwitch()
	{
		@Override
		public boolean isOn()
		{
			return true;
		}
	};
	
	static
	{
		interceptStd();
	}

	public static Logger newRootLogger()
	{
		return newRootLogger(system_err);
	}
	
	public static Logger newRootLogger(PrintStream out)
	{
		return new Logger(out);
	}
	
	protected Logger(PrintStream out)
	{
		this.onSwitch=ALWAYS_ON;
		this.parent=null;
		this.name=null;
		this.indent="";
		this.prefix=" ";
		// A root logger on the intercepted System.out or System.err writes to the real stream.
		this.out=out==System.out ? system_out : out==System.err ? system_err : out;
		this.identity=this;
		// Only root construction sets current here; sub-loggers become current only through prime.
		current=this;
	}
	
	protected Logger(Logger parent, String name, ISwitch onSwitch, String indent, String prefix, Object identity)
	{
		this.onSwitch=onSwitch;
		this.parent=parent;
		this.name=name;
		this.out=parent.out;
		this.indent=indent;
		this.prefix=prefix;
		// A null identity gives the new logger its own identity. An unnamed sub-logger instead
		// shares its parent's identity, so prime treats the two as one section.
		this.identity=identity==null ? this : identity;
	}
	
	@Override
	public boolean isOn()
	{
		// A logger that is switched off also turns off all of its descendants, whatever their own
		// switches say.
		if (parent!=null && !parent.isOn()) return false;
		return onSwitch.isOn();
	}

    final ISwitch onSwitch;
    final Logger parent;
    public final PrintStream out;
    final String name;
    final String indent;
    final String prefix;
    final Object identity;

    /**
     * Walks from l up through its parents and reports whether any of them shares this logger's
     * identity.
     */
    private boolean isAncestorOf(Logger l)
    {
    	if (null==l) return false;
    	if (identity.equals(l.identity)) return true;
    	return isAncestorOf(l.parent);
    }

    private boolean isSameIndentation(Logger l)
    {
    	return identity.equals(l.identity);
    }
    
    private static String SEPARATOR="------------------------------------------------------------------------------------------------------------------------";
    
    private String padSeparator(String s)
    {
    	// Pads s with dashes up to the separator's length; if s is already that long or longer, it
    	// is returned unchanged.
    	return s+SEPARATOR.substring(Math.min(SEPARATOR.length(), s.length()));
    }
    
    public Logger newSubLogger(String name)
    {
    	return newSubLogger(name, (ISwitch) null);
    }

    public Logger newSubLogger(ISwitch onSwitch)
    {
    	return newSubLogger(null, onSwitch);
    }

	/**
	 * @param onSwitch can be null.
	 */
	public Logger newSubLogger(String name, ISwitch onSwitch)
	{
		return newSubLogger(name, onSwitch, "| ");
	}

    protected Logger newSubLoggerInstance(String name, ISwitch onSwitch, String indent, String prefix, Object identity)
    {
    	return new Logger(this, name, onSwitch, indent, prefix, identity);
    }
    
	/**
	 * @param onSwitch can be null.
	 */
	public Logger newSubLogger(String name, ISwitch onSwitch, String prefix)
	{
    	if (onSwitch==null) onSwitch=ALWAYS_ON;
    	
        String indent;
    	Object identity;
    	// Named sub-loggers indent four spaces for each logger from this one up to the root. For
    	// example, a named child of a root gets "    " and the prefix "    | ", and a named
    	// grandchild gets eight spaces.
    	if (name!=null)
    	{
    		indent="";
    		for (Logger p=this; p!=null; p=p.parent) indent=indent+"    ";
    		identity=null;
    	}
    	else
    	{
    		indent=this.indent;
    		identity=this.identity;
    	}

    	// The prefix is put in front of every line that doLog writes.
    	prefix=indent + prefix;
    	
        return newSubLoggerInstance(name, onSwitch, indent, prefix, identity);
    }

	public void prime()
	{
		// Does nothing while output stays within the same identity. Otherwise it prints one line:
		// a bare dashed line when this logger's identity appears in current's ancestor chain
		// (returning to an outer section), or a "-------- name" heading when entering a different
		// section, and then makes this logger current.
		if (!isSameIndentation(current))
		{
			if (isAncestorOf(current))
			{
				// child
				out.println(padSeparator(indent));
			}
			else
			{
				// sibling
				if (parent != null && parent != current && parent!=current.parent)
				{
					// Prints an empty, prefixed line from the parent so that the new heading
					// stands apart from the parent's earlier output.
					parent.log(""); // separate us from parent logging
				}
				int insetLength = indent.length() - current.indent.length();
				// The heading starts at current's indent, and the difference in indents is filled
				// with dashes. For example, with current's indent at 4 and this logger's at 8,
				// four dashes are added before "-------- name ".
				String inset = SEPARATOR.substring(0, Math.max(0, insetLength));
				out.println(padSeparator(current.indent + inset + "-------- " + name + " "));
			}
			current = this;
		}
	}
	
	private void doLog(String msg) 
	{
		if (msg != null)
		{
			// Each line of the message gets the prefix. An empty string still yields one line
			// holding just the prefix, and that is what parent.log("") relies on.
			String[] lines = msg.split("\n");
			for (String l : lines)
			{
				out.print(prefix);
				out.println(l);
			}
		}
		else
		{
			out.print(prefix);
			out.println("*null*");
		}
	}
	
	public static class Warning
	{
		public final String message;
		public final Throwable throwable;

		Warning(String message, Throwable throwable)
		{
			super();
			this.message = message;
			this.throwable = throwable;
		}
	}
	
	/**
	 * The warning line is printed whether or not isOn holds; only the stack trace goes through
	 * log, which checks it.
	 */
	protected void doLogWarning(Warning w)
	{
		prime();
		printProvisionalHeading();
		doLog("[WARNING] "+w.message);
		if (w.throwable!=null)
		{
			log(w.throwable);
		}
	}
	
	public void warn(String msg,Exception e)
	{
		doLogWarning(new Logger.Warning(msg,e));
	}
	
	public void warn(String msg)
	{
		doLogWarning(new Logger.Warning(msg,null));
	}
	
	public void log(String msg)
	{
		if (!isOn()) return;
		prime();
		printProvisionalHeading();
		doLog(msg);
	}
	
	public void log(Throwable t)
	{
		StringWriter sw=new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		log(sw.toString());
	}
	
	/**
	 * Neither primes nor ends the line, so text written here continues the current line in
	 * whichever section is active.
	 */
	public void logPartial(String msg)
	{
		if (!isOn()) return;
		printProvisionalHeading();
		out.print(msg);
		out.flush();
	}
	
	private String provisionalHeader;
	
	private String getProvisionalHeading()
	{
		// Asks the parent first, so the outermost heading still pending in the chain wins.
		String r=null;
		if (parent!=null) r=parent.getProvisionalHeading();
		
		if (r==null) r=provisionalHeader;
		return r;
	}
	
	private void printProvisionalHeading()
	{
		String h;
		// Prints the pending headings from the outermost inward. Each one is cleared from this
		// logger and its ancestors after it is printed, so the loop ends once none is left in the
		// chain.
		while ((h=getProvisionalHeading())!=null)
		{
			doLog(h);
			unsetProvisionalHeading(h);
		}
	}
	
	/**
	 * This provisional heading is printed just before the next log event.
	 * 
	 * This is useful for headings that can't be dumped to the log immediately.
	 */
	public void setProvisionalHeading(String provisionalHeader)
	{
		this.provisionalHeader=provisionalHeader;
	}

	/**
	 * Clears the given heading on this logger and its ancestors.
	 * 
	 * Text is never printed.
	 */
	private void unsetProvisionalHeading(String provisionalHeader)
	{
		// Compares by reference, so only the exact string that was printed is cleared, even if
		// another logger holds equal text.
		if (this.provisionalHeader==provisionalHeader) this.provisionalHeader=null;
		if (parent!=null) parent.unsetProvisionalHeading(provisionalHeader);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this==obj) return true;
		if (!(obj instanceof Logger)) return false;
		Logger b=(Logger)obj;
		if (!ObjectUtil.areEqual(parent,b.parent)) return false;
		return ObjectUtil.areEqual(name,b.name);
	}

	@Override
	public Appendable append(CharSequence csq)
	{
		return append(csq,0,csq.length());
	}

	@Override
	public Appendable append(CharSequence csq, int start, int end)
	{
		// Writes the raw characters without a prefix and without priming, after any pending
		// headings have been printed.
		if (isOn())
		{
			printProvisionalHeading();
			out.append(csq,start,end);
			out.flush();
		}
		return this;
	}

	@Override
	public Appendable append(char c)
	{
		if (isOn())
		{
			printProvisionalHeading();
			out.append(c);
			out.flush();
		}
		return this;
	}

}
