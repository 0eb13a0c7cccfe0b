/*
 * Creates an HTTP repository for the given URL, always with the universe "release".
 */
package dorriria.repo.http;

import dorriria.api.repo.AbstractRepositoryProvider;
import dorriria.api.repo.IRepository;
import dorriria.api.repo.RepositoryPluginException;

public class HttpRepositoryProvider extends AbstractRepositoryProvider {

	@Override
	public IRepository getRepository(String repositoryUrl) throws RepositoryPluginException {
		return new HttpRepository("release", repositoryUrl);
	}

}
