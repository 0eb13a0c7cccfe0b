package dorriria.api.repo;

import dorriria.api.common.IElementKey;

import java.io.File;

public interface IRepository
{
	public String getUri();

	/**
	 * Fetches the meta directory of the element into dir.
	 */
	public void fetchMeta(File dir, IElementKey key) throws RepositoryPluginException;
}
