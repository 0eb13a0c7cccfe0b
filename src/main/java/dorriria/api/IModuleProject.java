package dorriria.api;

import dorriria.api.common.IElementKey;
import dorriria.api.common.Scope;

import java.io.File;
import java.util.Collection;

/**
 * Shared by the workspace and build views of a module; isWorkspace tells which one this is.
 */
public interface IModuleProject
{
	public IElementKey getKey();

	public boolean hasOutput(String artifactType);

	public String getJavaVersion();

	public boolean isWorkspace();

	public Collection<String> getLoadGroups(Scope scope);

	public File getCorespondingBuildDependency(Scope scope, String artifactType, File artifact);

	/**
	 * Files of the given artifact type of all main dependencies, transitively.
	 */
	public Collection<File> getBuildArtifactDependencies(String artifactType);

	public Collection<IModuleProject> getProjectDependencies(Scope scope);

	/**
	 * The product dependency of the given role.
	 */
	public IArtifact getProductArtifactDependency(String role);
}
