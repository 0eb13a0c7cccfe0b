package dorriria.api;

import dorriria.api.log.ILogger;
import dorriria.api.plugin.IPropertyMap;

/**
 * What an Eclipse nature gets to generate a project's settings.
 */
public interface IGenConfArgument
{
	/**
	 * Gives access to the Eclipse project and the project files that the nature writes.
	 */
	public IModuleWorkspaceProject getModuleWorkspaceProject();

	public ILogger getLogger();

	public IEBuild getDorriRia();

	public IPropertyMap getPropertyMap();
}
