/*
 * A checked failure of repository plugins, with a message and no cause.
 */
package dorriria.api.repo;

public class RepositoryPluginException extends Exception
{
	public RepositoryPluginException(String message)
	{
		super(message);
	}
}
