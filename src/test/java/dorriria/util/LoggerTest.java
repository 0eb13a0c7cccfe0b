package dorriria.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The standard streams, which the logger intercepts and passes on to the current root logger.
 */
public class LoggerTest
{
	@Test
	public void interceptedOutputReachesTheRootLoggerWhole() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			// Autoflush puts the bytes in place before the assertion; intercepted text gets a "~ "
			// prefix and keeps its non-ASCII characters.
			Logger.newRootLogger(new PrintStream(bytes, true));
			System.out.print("gr\u00f6\u00dfe\n");
			assertEquals("~ gr\u00f6\u00dfe\n", bytes.toString());

			// a root logger on the intercepted stdout writes to the real one, not back into itself
			Logger.newRootLogger(System.out).log("to stdout");
		} finally {
			// Restores the default root logger so later tests do not write into this buffer.
			Logger.newRootLogger();
		}
	}
}
