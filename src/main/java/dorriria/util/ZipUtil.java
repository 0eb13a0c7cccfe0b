package dorriria.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes zip and jar archives of directories. A filter, where given, leaves out the files and
 * directories it does not accept.
 */
public class ZipUtil
{
	/**
	 * Adds the contents of each directory at the top of the zip.
	 */
	public static void zipDirectories(File archive, List<File> dirs) throws IOException
	{
		zipDirectories(archive, dirs, null);
	}

	public static void zipDirectories(File archive, List<File> dirs, FileFilter filter) throws IOException
	{
		// With an empty prefix no directory entry is written at the top.
		write(new ZipOutputStream(new FileOutputStream(archive)), dirs, "", filter);
	}

	/**
	 * The directory itself is the top entry of the zip.
	 */
	public static void zipDirectoryIncludeName(File archive, File dir) throws IOException
	{
		zipDirectoryIncludeName(archive, dir, null);
	}

	public static void zipDirectoryIncludeName(File archive, File dir, FileFilter filter) throws IOException
	{
		// Dir /tmp/out with file a.txt gives the entries out/ and out/a.txt.
		zipDirectory(archive, dir, dir.getName()+"/", filter);
	}

	/**
	 * The contents of the directory, each entry name starting with the prefix.
	 */
	public static void zipDirectory(File archive, File dir, String prefix) throws IOException
	{
		zipDirectory(archive, dir, prefix, null);
	}

	public static void zipDirectory(File archive, File dir, String prefix, FileFilter filter) throws IOException
	{
		write(new ZipOutputStream(new FileOutputStream(archive)), Collections.singletonList(dir), prefix, filter);
	}

	/**
	 * Adds the contents of each directory at the top of a jar with a default manifest.
	 */
	public static void jarDirectories(File archive, List<File> dirs) throws IOException
	{
		jarDirectories(archive, dirs, null);
	}

	public static void jarDirectories(File archive, List<File> dirs, FileFilter filter) throws IOException
	{
		Manifest manifest=new Manifest();
		manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
		// JarOutputStream writes the manifest as META-INF/MANIFEST.MF before any other entry.
		write(new JarOutputStream(new FileOutputStream(archive), manifest), dirs, "", filter);
	}

	private static void write(ZipOutputStream out, List<File> dirs, String prefix, FileFilter filter) throws IOException
	{
		try
		{
			// If two directories hold the same relative path, putNextEntry throws a ZipException
			// for the duplicate entry.
			for (File dir: dirs)
			{
				addChildren(out, dir, prefix, filter);
			}
		}
		finally
		{
			// Closed even when a directory fails, which leaves a partly written archive.
			out.close();
		}
	}

	private static void addChildren(ZipOutputStream out, File dir, String prefix, FileFilter filter) throws IOException
	{
		// Each directory gets its own entry ending in "/", so empty directories are kept.
		if (!prefix.isEmpty())
		{
			out.putNextEntry(new ZipEntry(prefix));
			out.closeEntry();
		}
		// A null filter accepts everything. listFiles also gives null on an I/O error, which is
		// reported as not a directory.
		File[] children=dir.listFiles(filter);
		if (children==null)
			throw new IOException("Not a directory: "+dir);
		// listFiles has no fixed order, so entry order may differ between runs.
		for (File f: children)
		{
			if (f.isDirectory())
			{
				// Entry names use "/" on every platform, as zip requires.
				addChildren(out, f, prefix+f.getName()+"/", filter);
				continue;
			}
			out.putNextEntry(new ZipEntry(prefix+f.getName()));
			InputStream in=new FileInputStream(f);
			try
			{
				IOUtil.pipe(in, out);
			}
			finally
			{
				in.close();
			}
			out.closeEntry();
		}
	}
}
