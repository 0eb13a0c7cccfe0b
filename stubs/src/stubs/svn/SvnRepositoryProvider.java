/*
 * Stand-in for the svn repository provider system plug-in (module dorriria-repo.svn, declared
 * with declare-repository-provider). It hands every operation to the "svn" command-line client:
 * repositories are SvnRepository, and a project directory holding .svn is a working copy whose
 * repository URL is its own URL less trunk/<project>, branches/<branch>/<project> or
 * tags/<tag>/<project>.
 */
package stubs.svn;

import dorriria.api.repo.AbstractRepositoryProvider;
import dorriria.api.repo.AbstractSourceRepository;
import dorriria.api.repo.AbstractWorkingCopy;
import dorriria.api.repo.IRepository;
import dorriria.api.repo.RepositoryPluginException;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SvnRepositoryProvider extends AbstractRepositoryProvider
{
	private static final Pattern LAYOUT = Pattern.compile("(.*)/(trunk|branches/([^/]+)|tags/[^/]+)/[^/]+/?");

	@Override
	public IRepository getRepository(String url) throws RepositoryPluginException
	{
		return new SvnRepository(url);
	}

	@Override
	public AbstractWorkingCopy getWorkingCopy(final File dir) throws RepositoryPluginException
	{
		if (!new File(dir, ".svn").isDirectory())
			return null;
		final String url = SvnRepository.svn("info", "--show-item", "url", dir.getPath()).trim();
		final Matcher m = LAYOUT.matcher(url);
		if (!m.matches())
			throw new RepositoryPluginException("Not in the trunk, branches or tags of a repository: " + url);
		return new AbstractWorkingCopy() {
			@Override
			public String getBranch()
			{
				return m.group(3);
			}

			@Override
			public AbstractSourceRepository getRepository()
			{
				return new SvnRepository(m.group(1));
			}

			@Override
			public void addIgnores(List<String> patterns)
			{
				Set<String> ignores = new LinkedHashSet<String>();
				try {
					for (String line : SvnRepository.svn("propget", "svn:ignore", dir.getPath()).split("\n"))
						if (!line.trim().isEmpty())
							ignores.add(line.trim());
				} catch (RepositoryPluginException e) {
					// the property is not set yet
				}
				try {
					if (ignores.addAll(patterns))
						SvnRepository.svn("propset", "svn:ignore", String.join("\n", ignores), dir.getPath());
				} catch (RepositoryPluginException e) {
					logger.warn("Unable to set svn:ignore of " + dir, e);
				}
			}
		};
	}
}
