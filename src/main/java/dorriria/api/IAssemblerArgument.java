/*
 * Bundles what one assembler run reads: the running build, logging, its own property map, the
 * named inputs it takes files from, and where and under what name it writes.
 */
package dorriria.api;

import dorriria.api.common.IElementKey;
import dorriria.api.log.ILogger;
import dorriria.api.plugin.IPropertyMap;

import java.io.File;
import java.util.Date;

/**
 * What an assembler gets for one run.
 */
public interface IAssemblerArgument
{
	public IEBuild getDorriRia();

	public ILogger getLogger();

	public IPropertyMap getPropertyMap();

	public IInputMap getInputMap();

	public File getOutputDirectory();

	public Date getLastCommitDate();

	public IElementKey getProductKey();

	public String getReleaseFileName();
}
