package dorriria.api.plugin;

import dorriria.api.IBuilderArgument;

/**
 * Base of builder plugins, declared with declare-builder in build-plugin.xml.
 */
public abstract class AbstractBuilder
{
	public abstract IPropertyMap newPropertyMap();

	public abstract void build(IBuilderArgument argument) throws BuildPluginException;

	/**
	 * Null when the builder has no Eclipse nature.
	 */
	public IEclipseNature getEclipseNature()
	{
		// The default for builders with no IDE setup; override it to take part in generating
		// Eclipse settings.
		return null;
	}
}
