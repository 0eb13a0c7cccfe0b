package dorriria.api;

import dorriria.api.plugin.BuildPluginProblem;

import java.io.File;
import java.util.Collection;

public interface IInput
{
	/**
	 * All files of the input; expectLoneArtifact is the checked form for a single one.
	 */
	public Collection<File> getArtifacts();

	/**
	 * Several directories are merged into one; several files are an error.
	 */
	public File expectLoneArtifact() throws BuildPluginProblem;
}
