package dorriria.api.repo;

import dorriria.api.log.ILogger;

import java.io.File;

/**
 * Makes the repositories of one type.
 */
public abstract class AbstractRepositoryProvider
{
	/**
	 * Null until initLogger is called, so subclasses must not use it in their constructors.
	 */
	protected ILogger logger;
	/**
	 * May name a file that does not exist; subclasses must check before reading it.
	 */
	protected File credentials;

	public abstract IRepository getRepository(String url) throws RepositoryPluginException;

	/**
	 * Null when dir is no working copy of this type.
	 */
	public AbstractWorkingCopy getWorkingCopy(File dir) throws RepositoryPluginException
	{
		// The default for repository types that have no working copies.
		return null;
	}

	public void initLogger(ILogger logger)
	{
		this.logger = logger;
	}

	/**
	 * @param credentials the logins file, which need not exist.
	 */
	public void initCredentials(File credentials)
	{
		this.credentials = credentials;
	}
}
