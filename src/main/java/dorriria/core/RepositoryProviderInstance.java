/*
 * Keeps one RepositoryInstance per repository URL for a single provider plugin, built on first
 * request through RepositoryInstance.create, so later requests share its revision caches.
 */
package dorriria.core;

import dorriria.api.repo.AbstractRepositoryProvider;
import dorriria.api.repo.RepositoryPluginException;

import java.util.HashMap;
import java.util.Map;

public class RepositoryProviderInstance {
    final DorriRia dorriria;
    final AbstractRepositoryProvider provider;

    private final Map<String, RepositoryInstance> repos = new HashMap<String, RepositoryInstance>();

    public RepositoryProviderInstance(DorriRia dorriria, AbstractRepositoryProvider provider) {
        this.dorriria = dorriria;
        this.provider = provider;
    }

    /**
     * create never returns null, so a URL the provider has no repository for still caches the None
     * placeholder; a thrown error caches nothing.
     */
    public RepositoryInstance getRepository(final String repositoryUrl) throws RepositoryPluginException {
        RepositoryInstance r = repos.get(repositoryUrl);
        if (r == null) {
            r = RepositoryInstance.create(dorriria, provider.getRepository(repositoryUrl));
            repos.put(repositoryUrl, r);
        }
        return r;
    }
}
