/*
 * A checked failure that builders, assemblers and Eclipse natures throw, carrying only a message.
 */
package dorriria.api.plugin;

public class BuildPluginException extends Exception
{
	public BuildPluginException(String message)
	{
		super(message);
	}
}
