package dorriria.util;

/**
 * A piece of work that throws no checked exception.
 */
public abstract class SafeCallable<T>
{
	/**
	 * For work whose caller need not handle checked exceptions; unchecked ones still pass through.
	 */
	public abstract T run();
}
