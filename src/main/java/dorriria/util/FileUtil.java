/*
 * Static helpers for files and directory trees: timestamp files, recursive walks, deletion,
 * relative paths, name suffixes, filtered copying, merging, moving and temporary files. Most tree
 * operations run through Traversal, a depth-first walker that callers subclass, or through a
 * recursive copy or merge driven by a CopyFilter that is asked about every source entry, the root
 * included. Copying ends in doCopyFile, which maps the whole source into memory and writes it out
 * in one call. The "OrFail" variants throw IOException and the "OrError" variants throw Error when
 * the filesystem call reports failure; the zip and jar methods forward to ZipUtil.
 */
package dorriria.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class FileUtil {
	/**
	 * Returns null when dir has no regular file named "timestamp"; otherwise its text must be in
	 * the java.sql.Timestamp form that writeTimestampFile produces, such as "2000-01-31
	 * 12:00:00.0". An IOException becomes an Error.
	 */
	public static Date readTimestampFile(File dir) {
		try {
			File f = new File(dir, "timestamp");
			if (!f.isFile())
				return null;
			return java.sql.Timestamp.valueOf(IOUtil.fileToString(f));
		} catch (IOException e) {
			throw new Error(e);
		}
	}

	public static void writeTimestampFile(File dir, Date timestamp) {
		try {
			// Timestamp.toString gives the same form that Timestamp.valueOf parses, so
			// readTimestampFile can read the file back with millisecond precision.
			IOUtil.stringToFile(new java.sql.Timestamp(timestamp.getTime()).toString(), new File(dir, "timestamp"));
		} catch (IOException e) {
			throw new Error(e);
		}
	}

	public interface CopyFilter {
		public boolean accept(File source, File dest);
	}

	/**
	 * Depth-first walker: subclasses override onDirectory and onFile, and then go returns whatever
	 * finish computes. Any hook can set exit to stop the walk.
	 */
	public static class Traversal<R, E extends Exception> {
		protected boolean exit = false;

		/**
		 * Directories are visited before their children. A directory whose name starts with "." is
		 * skipped along with everything under it, and that includes the starting directory; files
		 * starting with "." are still visited.
		 */
		public final void traverse(File f) throws E {
			// Checked only on entry, so after exit is set the remaining siblings are each entered
			// once and return straight away.
			if (exit)
				return;
			if (f.isDirectory()) {
				if (f.getName().startsWith("."))
					return;
				// Returning false from onDirectory skips the children of that directory but still
				// lets the walk go on to its siblings.
				boolean cont = onDirectory(f);
				if (cont) {
					File[] childs = f.listFiles();
					for (File child : childs) {
						traverse(child);
					}
				}
			} else {
				onFile(f);
			}
		}

		protected boolean onDirectory(File f) throws E {
			return true;
		}

		protected void onFile(File f) throws E {
		}

		/**
		 * A path that does not exist is not visited at all, and the result of finish is returned
		 * unchanged.
		 */
		public R go(File f) throws E {
			if (f.exists())
				traverse(f);
			return finish();
		}

		public R finish() {
			return null;
		}
	}

	public static boolean fileExists(File dir, String name) {
		return new File(dir, name).isFile();
	}

	/**
	 * Stops the walk at the first file the filter accepts; only files are passed to the filter,
	 * never directories.
	 */
	public static boolean hasFile(File dir, final FileFilter filter) throws Exception {
		return new Traversal<Boolean, Exception>() {
			boolean	found=false;
			@Override
			public void onFile(File f) {
				if (filter.accept(f)) {
					found = true;
					exit = true;
				}
			}
			@Override
			public Boolean finish() {
				return found;
			}
		}.go(dir);
	}
	
	public static boolean hasFileWithSuffix(File dir, final String suffix) throws Exception {
		return hasFile(dir, new FileFilter() {
			public boolean accept(File pathname) {
				return pathname.getName().endsWith(suffix);
			}
		});
	}

	/**
	 * deletes a directory. returns false if any part of the deletion fails.
	 */
	public static boolean deleteDir(File dir) {
		// deleteDirInner returns null on success, or returns the first path it could not delete.
		return deleteDirInner(dir) == null;
	}

	/**
	 * Children are deleted before their parent, because File.delete fails on a directory that is
	 * not empty. The first failure stops the whole deletion, and a path that is already missing
	 * counts as deleted.
	 */
	private static File deleteDirInner(File dir) {
		if (!dir.exists())
			return null;

		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				File child = new File(dir, children[i]);
				File fail = deleteDirInner(child);
				if (fail != null)
					return fail;
			}
		}
		if (!dir.delete())
			return dir;
		return null;
	}

	/**
	 * Create a relative path from a file to its ancestor
	 */
	public static String relativePath2Parent(File mostChild, File parent) {
		// Example: mostChild /a/b/c and parent /a. The first parent step gives /a/b, which makes
		// "../.."; the next gives /a and the loop stops. parent must be an ancestor of mostChild
		// by File.equals, which compares paths as written rather than in canonical form.
		if (parent.equals(mostChild))
			return ".";

		String path = "..";
		File p = mostChild;
		while (true) {
			p = p.getParentFile();
			if (p.equals(parent))
				break;
			path = "../" + path;
		}
		return path;
	}

	/**
	 * Create a relative path from an ancestor to a file below it
	 */
	public static String relativePath2Child(File parent, File mostChild) {
		// Example: parent /a and mostChild /a/b/c. The result starts as "c", /a/b adds "b/", and
		// the loop stops at /a, giving "b/c". The same ancestor rule applies as in
		// relativePath2Parent.
		if (parent.equals(mostChild))
			return ".";

		String path = mostChild.getName();
		File p = mostChild;
		while (true) {
			p = p.getParentFile();
			if (p.equals(parent))
				break;
			path = p.getName() + "/" + path;
		}
		return path;
	}

	@Deprecated
	public static String relativePath(File ancestor, File f) {
		return relativePath2Child(ancestor, f);
	}

	public static String fileLastSuffix(File f) {
		return fileLastSuffix(f.getName());
	}

	public static String fileLastSuffix(String name) {
		// Uses the last dot, so "x.tar.gz" gives "gz". A name with no dot gives null.
		int dot = name.lastIndexOf('.');
		if (dot == -1)
			return null;
		return name.substring(dot + 1);
	}

	public static String fileSuffix(File f) {
		return fileSuffix(f.getName());
	}

	public static String fileSuffix(String name) {
		// Uses the first dot, so "x.tar.gz" gives "tar.gz".
		int dot = name.indexOf('.');
		if (dot == -1)
			return null;
		return name.substring(dot + 1);
	}

	public static String replaceSuffix(String name, String suffix) {
		// Only the last suffix is replaced: replaceSuffix("x.tar.gz", "zip") gives "x.tar.zip",
		// and replaceSuffix("x", "zip") gives "x.zip".
		name = removeSuffix(name) + "." + suffix;
		return name;
	}

	public static String removeSuffix(String name) {
		int dot = name.lastIndexOf('.');
		if (dot != -1) {
			name = name.substring(0, dot);
		}
		return name;
	}

	public static File copyToDirIfNewer(File f, File dir) throws IOException {
		File r = new File(dir, f.getName());
		copyIfNewer(f, r);
		return r;
	}

	public static File copyToDir(File f, File dir) throws IOException {
		File r = new File(dir, f.getName());
		copy(f, r);
		return r;
	}

	/**
	 * Works on a single file only, with no recursion; copyIfNewer applies the same test to each
	 * file in a tree.
	 */
	public static void copyFileIfNewer(File source, File dest) throws IOException {
		// COPYFILTER_IFNEWER rejects a source that is not newer than dest: the copy is skipped.
		if (!COPYFILTER_IFNEWER.accept(source, dest))
			return;
		doCopyFile(source, dest);
	}

	public static void copyFile(File source, File dest) throws IOException {
		doCopyFile(source, dest);
	}

	public static void copyIfNewer(File source, File dest) throws IOException {
		copy(source, dest, COPYFILTER_IFNEWER);
	}

	public static void copy(File source, File dest) throws IOException {
		copy(source, dest, COPYFILTER_ALL);
	}

	public static File createTempDirectory() throws IOException {
		return createTempDirectory("directory");
	}

	public static File createTempDirectory(String name) throws IOException {
		// createTempFile reserves a unique name in the temp directory; the file is deleted so that
		// a directory can be made under that name.
		File r = File.createTempFile(name, null);
		r.delete();
		r.mkdirs();
		return r;
	}

	public static File createTempFile() throws IOException {
		return createTempFile("file");
	}

	public static File createTempFile(String name) throws IOException {
		return File.createTempFile(name, null);
	}

	public static final FileFilter FILEFILTER_ALL = new FileFilter() {
		public boolean accept(File pathname) {
			return true;
		}
	};

	public static final CopyFilter COPYFILTER_ALL = new CopyFilter() {
		public boolean accept(File source, File dest) {
			return true;
		}
	};
	public static final CopyFilter COPYFILTER_IFNEWER = new CopyFilter() {
		public boolean accept(File source, File dest) {
			// Directories are always accepted, so a recursive copy goes down into them and the age
			// test is made on each file.
			if (source.isDirectory())
				return true;
			// A missing dest has lastModified 0, so any existing source file is copied.
			return dest.lastModified() < source.lastModified();
		}
	};

	/**
	 * The adapted filter looks at the source only and ignores dest.
	 */
	public static CopyFilter newCopyFilter(final FileFilter filter) {
		return new CopyFilter() {
			public boolean accept(File source, File dest) {
				return filter.accept(source);
			}
		};
	}

	public static void copy(File source, File dest, FileFilter filter) throws IOException {
		copy(source, dest, newCopyFilter(filter));
	}

	/**
	 * A directory the filter rejects is skipped along with its whole subtree. Accepted files
	 * overwrite what is at dest, and dest directories are created as needed.
	 */
	public static void copy(File source, File dest, CopyFilter filter) throws IOException {
		if (!filter.accept(source, dest))
			return;

		if (source.isDirectory()) {
			if (!dest.exists())
				dest.mkdirs();
			for (File s : source.listFiles()) {
				File d = new File(dest, s.getName());
				copy(s, d, filter);
			}
		} else {
			if (source.exists()) {
				doCopyFile(source, dest);
			} else {
				throw new IOException("File or directory does not exist: " + source);
			}
		}
	}

	private static void doCopyFile(File source, File dest) throws IOException {
		FileChannel in = null, out = null;
		try {
			// Creates any missing parent directories, so a file can be copied into a directory
			// that does not exist yet.
			dest.getParentFile().mkdirs();

			in = new FileInputStream(source).getChannel();
			out = new FileOutputStream(dest).getChannel();

			long size = in.size();
			// The whole source is mapped read-only and written with one write call; both channels
			// are closed in finally even if the mapping or the write throws.
			MappedByteBuffer buf = in.map(FileChannel.MapMode.READ_ONLY, 0, size);

			out.write(buf);
		} finally {
			if (in != null)
				in.close();
			if (out != null)
				out.close();
		}
	}

	public static long deepLastModified(File root) {
		// Takes the largest lastModified over root and every directory and file the Traversal
		// visits, so trees under dot-named directories are not counted. A missing root gives
		// Long.MIN_VALUE.
		return new Traversal<Long, RuntimeException>() {
			long lastModified = Long.MIN_VALUE;

			@Override
			public void onFile(File f) {
				lastModified = Math.max(lastModified, f.lastModified());
			}

			@Override
			protected boolean onDirectory(File d) {
				lastModified = Math.max(lastModified, d.lastModified());
				return true;
			}

			@Override
			public Long finish() {
				return lastModified;
			}
		}.go(root);
	}

	public static long lastModified(Collection<File> files) {
		// An empty collection gives 0, and a file that does not exist also counts as 0.
		long r=0;
		for (File f: files)
			r = Math.max(r, f.lastModified());
		return r;
	}


	/**
	 * Lists paths relative to f, without f itself. Example: if f holds directory d containing file
	 * x, the result is "d/" and "d/x", in the order listFiles returns them.
	 */
	public static Collection<String> deepList(File f) {
		Collection<String> r = new ArrayList<String>();
		for (File f2 : f.listFiles()) {
			deepList_(r, f2.getName(), f2);
		}
		return r;
	}
	
	/** directory entries end with '/'. */
	private static void deepList_(Collection<String> r, String path, File f) {
		if (f.isDirectory()) {
			r.add(path+"/");
			for (File f2 : f.listFiles()) {
				String path2 = path+"/"+f2.getName();
				deepList_(r, path2, f2);
			}
		} else {
			r.add(path);
		}
	}

	/**
	 * A null file gives null; if canonicalisation throws IOException, the file is returned as it
	 * was given.
	 */
	public static File canonicalFile(File f) {
		try {
			if (f == null)
				return null;
			return f.getCanonicalFile();
		} catch (IOException e) {
			return f;
		}
	}

	public static void deleteOrFail(File f) throws IOException {
		if (!f.delete())
			throw new IOException("Unable to delete file: " + f.getAbsolutePath());
	}

	public static void deleteDirOrFail(File d) throws IOException {
		// The message names d, not the entry inside it whose deletion failed.
		File fail = deleteDirInner(d);
		if (fail != null)
			throw new IOException("Unable to delete dir: " + d.getAbsolutePath());
	}

	public static void mkdirOrFail(File d) throws IOException {
		// A directory that already exists is accepted; it only fails if mkdirs cannot create the
		// path.
		if (!d.isDirectory() && !d.mkdirs())
			throw new IOException("Unable to create directories: " + d.getAbsolutePath());
	}

	public static void moveOrFail(File source, File dest) throws IOException {
		if (!source.renameTo(dest)) {
			throw new IOException("Unable to move file from '" + source + "' to '" + dest + "'");
		}
	}

	public static void deleteOrError(File f) {
		if (!f.delete())
			throw new Error("Unable to delete file: " + f.getAbsolutePath());
	}

	public static void deleteDirOrError(File d) {
		if (!deleteDir(d)) {
			// Runs the collector before the second attempt, so that handles held by unreachable
			// objects, such as mapped buffers left by doCopyFile, can be released. The message
			// then names the first path that still could not be deleted.
			System.gc();
			File fail = deleteDirInner(d);
			if (fail != null)
				throw new Error("Unable to delete dir: " + d.getAbsolutePath() + "\n - " + fail);
		}
	}

	public static void mkdirOrError(File d) {
		if (!d.isDirectory() && !d.mkdirs())
			throw new Error("Unable to create directories: " + d.getAbsolutePath());
	}

	public static void mergeMove(File sourceDir, File destDir) throws IOException {
		merge(sourceDir, destDir, true, COPYFILTER_ALL);
	}

	public static void mergeCopy(File sourceDir, File destDir) throws IOException {
		mergeCopy(sourceDir, destDir, COPYFILTER_ALL);
	}
	
	public static void mergeCopy(File sourceDir, File destDir, CopyFilter filter) throws IOException {
		merge(sourceDir, destDir, false, filter);
	}

	/**
	 * Directories are merged into existing ones rather than replaced. A file at the source
	 * replaces whatever is at dest, even a whole directory, which is deleted first. When moving,
	 * only files are renamed, so the source directory tree stays behind. The filter is asked again
	 * at every level.
	 */
	private static void merge(File source, File dest, boolean move, CopyFilter filter) throws IOException {
		if (!filter.accept(source, dest))
			return;
		if (source.isDirectory()) {
			mkdirOrFail(dest);
			for (File s : source.listFiles()) {
				File d = new File(dest, s.getName());
				merge(s, d, move, filter);
			}
		} else {
			if (dest.exists())
				deleteDirOrFail(dest);

			if (move)
				moveOrFail(source, dest);
			else
				copyFile(source, dest);
		}
	}

	public static void moveDir(File sourceParent, File destParent) throws IOException {
		// Each top-level entry is renamed into destParent. If one rename fails the exception stops
		// the loop, and the entries already moved stay where they are.
		mkdirOrFail(destParent);
		for (File source : sourceParent.listFiles()) {
			File dest = new File(destParent, source.getName());
			moveOrFail(source, dest);
		}
	}
	
	/**
	 * Adds directories as zip entries.
	 */
	@Deprecated
	public static void zipDirectories(File archive, List<File> dirs) throws IOException {
		// The deprecated zip and jar methods all forward their arguments to ZipUtil with no
		// changes.
		ZipUtil.zipDirectories(archive, dirs);
	}

	/**
	 * Adds directories as zip entries.
	 */
	@Deprecated
	public static void zipDirectories(File archive, List<File> dirs, FileFilter filter) throws IOException {
		ZipUtil.zipDirectories(archive, dirs, filter);
	}

	/**
	 * Includes dirs 'name' as entry in the zip.
	 */
	@Deprecated
	public static void zipDirectoryIncludeName(File archive, File dir) throws IOException {
		ZipUtil.zipDirectoryIncludeName(archive, dir);
	}

	/**
	 * Includes dirs 'name' as entry in the zip.
	 */
	@Deprecated
	public static void zipDirectoryIncludeName(File archive, File dir, FileFilter filter) throws IOException {
		ZipUtil.zipDirectoryIncludeName(archive,dir,filter);
	}

	/**
	 * Includes contents of dir, prefixed with given prefix, as entries in the zip.
	 */
	@Deprecated
	public static void zipDirectory(File archive, File dir, String prefix) throws IOException {
		ZipUtil.zipDirectory(archive, dir, prefix);
	}
	
	/**
	 * Includes contents of dir, prefixed with given prefix, as entries in the zip.
	 */
	@Deprecated
	public static void zipDirectory(File archive, File dir, String prefix, FileFilter filter) throws IOException {
		ZipUtil.zipDirectory(archive, dir, prefix, filter);
	}
	
	/**
	 * Adds directories as jar entries.
	 */
	@Deprecated
	public static void jarDirectories(File archive, List<File> dirs) throws IOException {
		ZipUtil.jarDirectories(archive, dirs);
	}

	/**
	 * Adds directories as jar entries.
	 */
	@Deprecated
	public static void jarDirectories(File archive, List<File> dirs, FileFilter filter) throws IOException {
		ZipUtil.jarDirectories(archive,dirs,filter);
	}
}
