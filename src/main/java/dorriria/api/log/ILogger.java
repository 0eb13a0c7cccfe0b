package dorriria.api.log;

public interface ILogger extends ISwitch
{
	public void log(String msg);

	public void warn(String msg, Exception e);

	/**
	 * Prints a section heading when output moves to this logger from another one.
	 */
	public void prime();

	/**
	 * The heading is printed just before the next log event; null clears it.
	 */
	public void setProvisionalHeading(String provisionalHeader);

	public ILogger newSubLogger(String name);
}
