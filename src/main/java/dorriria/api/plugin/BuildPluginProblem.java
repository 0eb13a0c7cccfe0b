package dorriria.api.plugin;

/**
 * A plugin was given something it cannot work with.
 */
public class BuildPluginProblem extends BuildPluginException
{
	/**
	 * Catching BuildPluginException also catches this.
	 */
	public BuildPluginProblem(String message)
	{
		super(message);
	}
}
