package dorriria.util;

/**
 * A piece of work that gives a result or throws E.
 */
public interface Callable<R, E extends Exception>
{
	/**
	 * Unlike java.util.concurrent.Callable, the exception type is a parameter, so callers handle
	 * only E.
	 */
	public R run() throws E;
}
