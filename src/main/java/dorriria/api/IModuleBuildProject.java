package dorriria.api;

/**
 * A module as builders see it; filePrefix names the files they write.
 */
public interface IModuleBuildProject extends IModuleProject
{
	/**
	 * Start of the names of files that builders write.
	 */
	public String filePrefix();
}
