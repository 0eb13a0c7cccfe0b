package dorriria.api.common;

public interface IConfiguration
{
	/**
	 * The configuration as a directory name, "_default" when empty.
	 */
	public String asDirectoryName();
}
