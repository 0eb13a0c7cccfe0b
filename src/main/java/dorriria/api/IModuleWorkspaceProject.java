package dorriria.api;

import dorriria.api.common.Scope;
import dorriria.api.eclipse.IEclipseProject;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * A module set up in the IDE workspace.
 */
public interface IModuleWorkspaceProject extends IModuleProject
{
	public String readProjectFile(String path) throws IOException;

	public void writeProjectFile(String path, String text) throws IOException;

	/**
	 * Natures, build commands and settings added through it are written only when the setup ends.
	 */
	public IEclipseProject asEclipseProject();

	/**
	 * Project directory relative path of the given kind ("src" or "gen") of folder.
	 */
	public String getArtifactPath(String kind, Scope scope, String artifactType);

	public File getGenDirectory(Scope scope, String artifactType);

	/**
	 * Workspace projects of the dependencies in the given load group.
	 */
	public Collection<IModuleWorkspaceProject> getIDESetupProjectDependencies(Scope scope, String loadgroup);

	/**
	 * Artifact files of the dependencies in the given load group that are not workspace projects.
	 */
	public Collection<File> getIDESetupArtifactDependencies(Scope scope, String loadgroup, String artifactType);
}
