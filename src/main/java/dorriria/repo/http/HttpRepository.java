/*
 * Fetches release metadata, module artifacts and component files from a web server by building
 * URLs as the base URL followed by the key's library path. Plain file URLs are fetched directly. A
 * URL ending in '/' is treated as a directory: its entries are listed by sending a query command
 * to the server, and each entry is downloaded recursively. Command replies are parsed as JSON, and
 * I/O failures are rethrown as RepositoryPluginException with the URL in the message.
 */
package dorriria.repo.http;

import dorriria.api.common.IConfiguration;
import dorriria.api.common.IElementKey;
import dorriria.api.repo.AbstractReleaseRepository;
import dorriria.api.repo.RepositoryPluginException;
import dorriria.util.FileUtil;
import dorriria.util.HttpUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.List;

public class HttpRepository extends AbstractReleaseRepository {

	private final String universe;
	private final String baseUrl;

	public HttpRepository(String universe, String baseUrl) {
		this.universe = universe;
		this.baseUrl = baseUrl;
	}

	@Override
	public String getUniverse() {
		return universe;
	}

	@Override
	public String getUri() {
		return baseUrl;
	}

	/**
	 * Asks the server whether the key's path is a directory; if so the key's own version revision
	 * is returned, otherwise the body of the file at that path is returned as text.
	 */
	public String getLastChangeRevision(IElementKey key) throws RepositoryPluginException {
		String path = key.asLibraryPath();
		String url = baseUrl + path;

		if (doIsDir(url)) {
			return key.getVersion().getRevision();
		}

		try {
			return HttpUtil.getString(url);
		} catch (IOException e) {
			throw new RepositoryPluginException("Problem downloading file : " + url + "\n" + e.getMessage());
		}
	}

	/**
	 * The trailing '/' makes download treat the URL as a directory and mirror its whole listing
	 * into artifactDir.
	 */
	public void fetchModuleRelease(File artifactDir, IElementKey key, IConfiguration conf) throws RepositoryPluginException {
		String path = key.asLibraryPath() + "release/" + conf.asDirectoryName() + "/main/";
		String url = baseUrl + path + "/";
		download(url, artifactDir);
	}

	@Override
	public void fetchModuleRelease(File destDir, IElementKey key, IConfiguration conf, String artifact)
			throws RepositoryPluginException {
		String path = key.asLibraryPath() + "release/" + conf.asDirectoryName() + "/main/";
		String url = baseUrl + path + "/";
		// Only names present in the listing are fetched, so if neither the artifact nor its group
		// folder is listed, nothing is downloaded and no error is raised.
		List<String> files = doList(url);
		if (files.contains(artifact)) {
			download(url + artifact, new File(destDir, artifact));
		}
		// The group entry is listed with a trailing '/', so this call downloads a whole folder
		// into a local directory named without the slash.
		if (files.contains(artifact + ".group/")) {
			download(url + artifact + ".group/", new File(destDir, artifact + ".group"));
		}
	}

	@Override
	public void fetchComponentRelease(File releaseDir, IElementKey key, String filename) throws RepositoryPluginException {
		File file = new File(releaseDir, filename);
		String path = key.asLibraryPath() + "release/" + filename;
		String url = baseUrl + path;
		download(url, file);
	}

	@Override
	public void fetchMeta(File metaDir, IElementKey key) throws RepositoryPluginException {
		String path = key.asLibraryPath() + "meta/";
		String url = baseUrl + path + "/";
		download(url, metaDir);
	}

	public void fetchAll(File dir, IElementKey key) throws RepositoryPluginException {
		String path = key.asLibraryPath();
		String url = baseUrl + path + "/";
		download(url, dir);
	}

	/**
	 * Downloads a single file, or, if the url ends with '/', the whole
	 * directory listing recursively into the given directory.
	 */
	public void download(String url, File file) throws RepositoryPluginException {
		// Listing entries that themselves end in '/' recurse again as sub-directories, so the tree
		// is copied depth first.
		if (url.endsWith("/")) {
			file.mkdirs();
			List<String> files = doList(url);
			for (String f : files) {
				// Each entry name from the server goes through childOf before it is used as a
				// local path.
				download(url + f, childOf(file, f, url));
			}
			return;
		}
		try {
			HttpUtil.get(url, file);
		} catch (IOException e) {
			throw new RepositoryPluginException("Problem downloading file : " + url + "\n" + e.getMessage());
		}
	}

	/**
	 * Resolves a listed name against dir and throws unless its canonical path lies under dir's
	 * canonical path. For example, with dir /tmp/meta, an entry "../x" resolves to /tmp/x and is
	 * rejected.
	 */
	private static File childOf(File dir, String name, String url) throws RepositoryPluginException {
		File target = new File(dir, name);
		try {
			String base = dir.getCanonicalPath();
			// The separator is appended so that a sibling such as /tmp/meta2 does not pass a
			// prefix test against /tmp/meta.
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			if (!target.getCanonicalPath().startsWith(base)) {
				throw new RepositoryPluginException("Invalid entry '" + name + "' in listing : " + url);
			}
		} catch (IOException e) {
			throw new RepositoryPluginException("Problem resolving entry '" + name + "' in listing : " + url + "\n" + e.getMessage());
		}
		return target;
	}

	@SuppressWarnings("unchecked")
	private List<String> doList(String url) throws RepositoryPluginException {
		// The JSON reply is expected to be an array of entry names; the cast is not checked
		// element by element.
		return (List<String>) doCommand(url, "list");
	}

	private boolean doIsDir(String url) throws RepositoryPluginException {
		// The JSON reply is expected to be a boolean.
		return (Boolean) doCommand(url, "isDir");
	}

	private Object doCommand(String url, String command) throws RepositoryPluginException {
		// The command is sent as a query parameter, e.g. ".../meta/?command=list".
		url = url + "?command=" + command;
		try {
			return HttpUtil.getJson(url);
		} catch (IOException e) {
			throw new RepositoryPluginException("Problem requesting command '" + command + "': " + url + "\n" + e.getMessage());
		}
	}

	public FileFilter getFileFilter() {
		return FileUtil.FILEFILTER_ALL;
	}
}
