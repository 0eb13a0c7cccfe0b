/*
 * Writes a workspace project's Eclipse settings for the builder that returns it.
 */
package dorriria.api.plugin;

import dorriria.api.IGenConfArgument;

public interface IEclipseNature
{
	public void generateEclipseProjectSettings(IGenConfArgument argument) throws BuildPluginException;
}
