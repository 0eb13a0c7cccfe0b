/*
 * Part of the stand-in for the svn repository provider system plug-in (see SvnRepositoryProvider):
 * a source repository whose every operation runs the "svn" command-line client. Its layout is
 * trunk/<org-name>, branches/<branch>/<org-name> and tags/<tag>/<org-name> below the repository
 * URL.
 */
package stubs.svn;

import dorriria.api.common.IElementKey;
import dorriria.api.common.IVersion;
import dorriria.api.repo.AbstractSourceRepository;
import dorriria.api.repo.RepositoryPluginException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SvnRepository extends AbstractSourceRepository
{
	private final String uri;

	public SvnRepository(String uri)
	{
		this.uri = uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri;
	}

	public String getUri()
	{
		return uri;
	}

	@Override
	public String toString()
	{
		return "svn:" + uri;
	}

	/**
	 * The folder of the version's projects.
	 */
	private String folder(IVersion version)
	{
		if (version.isTag())
			return uri + "/tags/" + version.getTag();
		return "trunk".equals(version.getBranch()) ? uri + "/trunk" : uri + "/branches/" + version.getBranch();
	}

	/**
	 * A path in the version's folder, with the version's revision as peg.
	 */
	private String url(IVersion version, String path)
	{
		boolean head = version.isTag() || version.isHead() || version.isWorking();
		return folder(version) + path + "@" + (head ? "HEAD" : version.getRevision());
	}

	private String url(IElementKey key, String path)
	{
		return url(key.getVersion(), "/" + key.getOrg() + "-" + key.getName() + path);
	}

	public List<String> listProjects(IVersion version) throws RepositoryPluginException
	{
		List<String> r = new ArrayList<String>();
		for (String entry : svn("list", url(version, "")).split("\n"))
			if (entry.endsWith("/"))
				r.add(entry.substring(0, entry.length() - 1));
		return r;
	}

	public int compareRevisions(String a, String b)
	{
		return Long.compare(Long.parseLong(a), Long.parseLong(b));
	}

	public void fetchMeta(File dir, IElementKey key) throws RepositoryPluginException
	{
		svn("export", "--force", url(key, "/meta"), dir.getPath());
	}

	public void fetchProject(File dir, IElementKey key) throws RepositoryPluginException
	{
		svn("export", "--force", url(key, ""), dir.getPath());
	}

	public String fetchRevisionOfHead() throws RepositoryPluginException
	{
		return svn("info", "--show-item", "revision", uri).trim();
	}

	public String fetchRevisionOfBranchHead(IVersion version) throws RepositoryPluginException
	{
		return svn("info", "--show-item", "last-changed-revision", folder(version) + "@HEAD").trim();
	}

	public String fetchRevisionOfBranchCreation(IVersion version) throws RepositoryPluginException
	{
		// trunk was never copied from anywhere
		if (!version.isTag() && "trunk".equals(version.getBranch()))
			return null;
		String r = null;
		// the oldest revision of the copy is listed last
		for (String line : svn("log", "--quiet", "--stop-on-copy", folder(version) + "@HEAD").split("\n"))
			if (line.startsWith("r"))
				r = line.substring(1, line.indexOf(' '));
		return r;
	}

	public String fetchRevisionOfLastChange(IElementKey key) throws RepositoryPluginException
	{
		return svn("info", "--show-item", "last-changed-revision", url(key, "")).trim();
	}

	/**
	 * Runs the svn client and returns what it printed; a failure carries its error output.
	 */
	static String svn(String... args) throws RepositoryPluginException
	{
		List<String> command = new ArrayList<String>(Arrays.asList("svn", "--non-interactive"));
		command.addAll(Arrays.asList(args));
		try {
			Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
			String out = read(p.getInputStream());
			if (p.waitFor() != 0)
				throw new RepositoryPluginException(String.join(" ", command) + " failed:\n" + out);
			return out;
		} catch (IOException e) {
			throw new RepositoryPluginException("Unable to run svn: " + e);
		} catch (InterruptedException e) {
			throw new RepositoryPluginException("Interrupted: " + String.join(" ", command));
		}
	}

	private static String read(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1; )
			out.write(buffer, 0, n);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
