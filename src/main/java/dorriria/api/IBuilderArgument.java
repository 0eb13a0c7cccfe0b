package dorriria.api;

import dorriria.api.common.Scope;
import dorriria.api.log.ILogger;
import dorriria.api.plugin.IPropertyMap;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * What a builder gets for one run.
 */
public interface IBuilderArgument
{
	public ILogger getLogger();

	/**
	 * False during IDE setup.
	 */
	public boolean isBuild();

	public boolean isFirstCall();

	/**
	 * @param alwaysNamed if true, the result is always a file, never a directory.
	 */
	public File getOutputArtifact(String artifactType, boolean alwaysNamed);

	public IModuleBuildProject getModuleBuildProject();

	public Map<String, String> getConfs();

	/**
	 * IEBuild declares no methods, so a builder can only pass it on.
	 */
	public IEBuild getDorriRia();

	public IPropertyMap getPropertyMap();

	public Scope getScope();

	/**
	 * Existing source and generated directories of the artifact type.
	 */
	public List<File> getInputDirs(String artifactType);
}
