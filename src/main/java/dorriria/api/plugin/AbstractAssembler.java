package dorriria.api.plugin;

import dorriria.api.IAssemblerArgument;

import java.io.File;
import java.util.Collection;

/**
 * Base of assembler plugins, declared with declare-assembler in build-plugin.xml.
 */
public abstract class AbstractAssembler
{
	/**
	 * The core fills the returned map, so its keys are the properties the assembler accepts.
	 */
	public abstract IPropertyMap newPropertyMap();

	/**
	 * Returns the files it made.
	 */
	public abstract Collection<File> assemble(IAssemblerArgument argument) throws BuildPluginException;
}
