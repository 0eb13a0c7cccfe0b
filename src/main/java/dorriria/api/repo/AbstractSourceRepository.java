package dorriria.api.repo;

import dorriria.api.common.IElementKey;
import dorriria.api.common.IVersion;

import java.io.File;
import java.io.FileFilter;
import java.util.List;

/**
 * A version control repository of projects.
 */
public abstract class AbstractSourceRepository implements IRepository
{
	/**
	 * The "org-name" projects of the version.
	 */
	public abstract List<String> listProjects(IVersion version) throws RepositoryPluginException;

	/**
	 * Less than zero when revision a is before b.
	 */
	public abstract int compareRevisions(String a, String b);

	public abstract void fetchProject(File dir, IElementKey key) throws RepositoryPluginException;

	public abstract String fetchRevisionOfHead() throws RepositoryPluginException;

	public abstract String fetchRevisionOfBranchHead(IVersion version) throws RepositoryPluginException;

	/**
	 * With fetchRevisionOfBranchHead, this bounds the revisions that belong to a branch.
	 */
	public abstract String fetchRevisionOfBranchCreation(IVersion version) throws RepositoryPluginException;

	/**
	 * The revision of the last change to that element, not of the whole repository.
	 */
	public abstract String fetchRevisionOfLastChange(IElementKey key) throws RepositoryPluginException;

	/**
	 * Files of the repository's own that are not project content; null for the default filter.
	 */
	public FileFilter getFileFilter()
	{
		return null;
	}
}
