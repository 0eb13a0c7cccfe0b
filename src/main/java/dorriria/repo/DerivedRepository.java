/*
 * Wraps another release repository and forwards every call to it, so the derived repository
 * reports the same URI and universe and fetches from the same place. Each fetch first passes its
 * key through check, which a subclass can override to validate or replace keys before they reach
 * the prototype.
 */
package dorriria.repo;

import dorriria.api.common.IConfiguration;
import dorriria.api.common.IElementKey;
import dorriria.api.repo.AbstractReleaseRepository;
import dorriria.api.repo.RepositoryPluginException;

import java.io.File;

public class DerivedRepository extends AbstractReleaseRepository {
	
	/**
	 * The repository that receives every delegated call; it is fixed at construction.
	 */
	final AbstractReleaseRepository prototype;

	public DerivedRepository(AbstractReleaseRepository prototype) {
		
		this.prototype = prototype;
		
	}
	
	/**
	 * Hook applied to each key before a fetch is delegated; this base version returns the key
	 * unchanged, so nothing is filtered.
	 */
	protected IElementKey check(IElementKey key) throws RepositoryPluginException {
		return key;
	}
	
	@Override
	public String getUri() {
		return prototype.getUri();
	}
	
	@Override
	public String getUniverse() {
		return prototype.getUniverse();
	}
	
	@Override
	public void fetchMeta(File metaDir, IElementKey key) throws RepositoryPluginException {
		prototype.fetchMeta(metaDir, check(key));
	}

	@Override
	public void fetchModuleRelease(File artifactDir, IElementKey key, IConfiguration conf,
			String artifact) throws RepositoryPluginException {
		prototype.fetchModuleRelease(artifactDir, check(key), conf, artifact);
	}

	@Override
	public void fetchComponentRelease(File releaseDir, IElementKey key, String releaseFileName)
			throws RepositoryPluginException {
		prototype.fetchComponentRelease(releaseDir, check(key), releaseFileName);
	}

	@Override
	public String toString() {
		// The prototype's own toString is embedded, so its description appears in the text.
		return "repository derived from " + prototype;
	}
}
