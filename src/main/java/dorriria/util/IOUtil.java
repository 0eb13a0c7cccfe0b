package dorriria.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes whole files, streams and resources; text is UTF-8 and written as given.
 */
public class IOUtil
{
	public static String fileToString(File file) throws IOException
	{
		// inputStreamToBytes closes the file stream.
		return new String(inputStreamToBytes(new FileInputStream(file)), StandardCharsets.UTF_8);
	}

	public static void stringToFile(String s, File file) throws IOException
	{
		// Truncates an existing file; line endings are written as given.
		OutputStream out=new FileOutputStream(file);
		try
		{
			out.write(s.getBytes(StandardCharsets.UTF_8));
		}
		finally
		{
			out.close();
		}
	}

	public static String fileToStringOrError(File file)
	{
		try
		{
			return fileToString(file);
		}
		catch (IOException e)
		{
			// An unchecked Error for callers that treat an unreadable file as fatal; the
			// IOException is kept as its cause.
			throw new Error("Unable to read: "+file, e);
		}
	}

	public static void stringToFileOrError(String s, File file)
	{
		try
		{
			stringToFile(s, file);
		}
		catch (IOException e)
		{
			throw new Error("Unable to write: "+file, e);
		}
	}

	/**
	 * Reads the stream to its end and closes it.
	 */
	public static byte[] inputStreamToBytes(InputStream in) throws IOException
	{
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		try
		{
			pipe(in, out);
		}
		finally
		{
			in.close();
		}
		// Taken after in is closed; a ByteArrayOutputStream needs no closing.
		return out.toByteArray();
	}

	/**
	 * Copies everything from in to out; neither is closed.
	 */
	public static void pipe(InputStream in, OutputStream out) throws IOException
	{
		// Writes only n bytes, since a read may fill the 8192-byte buffer just partly.
		byte[] buf=new byte[8192];
		int n;
		while ((n=in.read(buf))!=-1)
		{
			out.write(buf, 0, n);
		}
	}

	/**
	 * Reads a resource found relative to the class.
	 */
	public static String resourceToString(Class<?> c, String name) throws IOException
	{
		// A name without a leading slash is resolved in the class's package.
		InputStream in=c.getResourceAsStream(name);
		if (in==null)
			throw new IOException("Resource not found: "+name+" beside "+c.getName());
		return new String(inputStreamToBytes(in), StandardCharsets.UTF_8);
	}
}
