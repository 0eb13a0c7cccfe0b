/*
 * Fetches URLs with a plain GET and returns the body as UTF-8 text, as a file on disk or as parsed
 * JSON. Each public method opens its connection through open, so the status is checked before any
 * of the body is read.
 */
package dorriria.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.simple.parser.ParseException;

/**
 * Plain HTTP GET requests.
 */
public class HttpUtil
{
	private static InputStream open(String url) throws IOException
	{
		HttpURLConnection c=(HttpURLConnection) new URL(url).openConnection();
		// getResponseCode sends the request; any code but 200, other 2xx codes included, becomes
		// an IOException that names the status and the URL.
		if (c.getResponseCode()!=HttpURLConnection.HTTP_OK)
			throw new IOException("HTTP "+c.getResponseCode()+" "+c.getResponseMessage()+": "+url);
		return c.getInputStream();
	}

	public static String getString(String url) throws IOException
	{
		return new String(IOUtil.inputStreamToBytes(open(url)), StandardCharsets.UTF_8);
	}

	/**
	 * Downloads url into file.
	 */
	public static void get(String url, File file) throws IOException
	{
		InputStream in=open(url);
		try
		{
			OutputStream out=new FileOutputStream(file);
			try
			{
				IOUtil.pipe(in, out);
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * The reply parsed as JSON: a List, Map, String, Number or Boolean.
	 */
	public static Object getJson(String url) throws IOException
	{
		InputStream in=open(url);
		try
		{
			return JSONUtil.readObject(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		catch (ParseException e)
		{
			// Wraps the parser's failure so that callers handle only IOException, with the URL in
			// the message.
			throw new IOException("Not valid JSON from "+url+": "+e);
		}
		finally
		{
			in.close();
		}
	}
}
