package dorriria.api.repo;

import java.util.List;

/**
 * A checked out project directory.
 */
public abstract class AbstractWorkingCopy
{
	/**
	 * Null for trunk.
	 */
	public abstract String getBranch();

	public abstract AbstractSourceRepository getRepository() throws RepositoryPluginException;

	/**
	 * Patterns for files the version control should leave out of this working copy.
	 */
	public abstract void addIgnores(List<String> patterns);
}
