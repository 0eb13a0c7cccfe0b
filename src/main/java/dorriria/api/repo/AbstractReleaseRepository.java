package dorriria.api.repo;

import dorriria.api.common.IConfiguration;
import dorriria.api.common.IElementKey;

import java.io.File;

/**
 * A repository of built elements.
 */
public abstract class AbstractReleaseRepository implements IRepository
{
	public abstract String getUniverse();

	/**
	 * Fetches a module's artifact, built in the given configuration, into artifactDir.
	 */
	public abstract void fetchModuleRelease(File artifactDir, IElementKey key, IConfiguration conf, String artifact) throws RepositoryPluginException;

	public abstract void fetchComponentRelease(File releaseDir, IElementKey key, String releaseFileName) throws RepositoryPluginException;
}
