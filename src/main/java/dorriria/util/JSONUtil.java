/*
 * Reads and writes JSON through the json-simple library. String input is parsed with
 * CONTAINER_FACTORY, so objects become LinkedHashMaps that keep their key order and arrays become
 * ArrayLists; Reader input uses the parser's default containers. Parse and shape errors are turned
 * into unchecked exceptions or Errors, and the writer methods close their Writer when they finish.
 */
package dorriria.util;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONValue;
import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class JSONUtil
{
	/**
	 * Passed to the parser only by readObject(String).
	 */
	static ContainerFactory CONTAINER_FACTORY=new ContainerFactory() 
	{
		public List creatArrayContainer()
		{
			return new ArrayList<>();
		}
		@SuppressWarnings("unchecked")
		public Map createObjectContainer()
		{
			// use LinkedHashMap so keys iterate in same order as they went into json
			return new LinkedHashMap<>();
		}
	}; 

	public static Object readObject(Reader r) throws IOException, ParseException
	{
		return new JSONParser().parse(r);
	}
	
	public static Object readObject(String s)
	{
		try
		{
			return new JSONParser().parse(s,CONTAINER_FACTORY);
		}
		catch (ParseException e)
		{
			// The message includes the whole input text, but the ParseException cause is not
			// attached.
			throw new RuntimeException("not valid json: "+s);
		}
	}
	
	@SuppressWarnings("unchecked")
	public static Map readMap(Reader r) throws IOException, ParseException
	{
		Object o=readObject(r);
		// A top-level array or a scalar is rejected here with a RuntimeException.
		if (!(o instanceof Map)) throw new RuntimeException("expected map, got "+o);
		return (Map)o;
	}
	
	@SuppressWarnings("unchecked")
	public static List readList(String s)
	{
		Object o=readObject(s);
		if (!(o instanceof List)) throw new RuntimeException("expected map, got "+o);
		return (List)o;
	}
	
	@SuppressWarnings("unchecked")
	public static Map readMap(String s)
	{
		Object o=readObject(s);
		if (!(o instanceof Map)) throw new RuntimeException("expected map, got "+o);
		return (Map)o;
	}
	
	public static String stringify(Object o) throws IOException
	{
		StringWriter sw=new StringWriter();
		JSONValue.writeJSONString(o,sw);
		return sw.toString();
	}
	
	
	public static void writeObject(Writer w, Object o) throws IOException
	{
		try
		{
			// The writer is closed in finally, so it is closed even if serialisation throws;
			// callers must not reuse it afterwards.
			JSONValue.writeJSONString(o,w);
		}
		finally
		{
			w.close();
		}
	}

	public static void writeObject(File file, Object o) throws IOException
	{
		writeObject(new FileWriter(file),o);
	}
	
	public static void writeObjectOrError(File file, Object o)
	{
		try {
			writeObject(new FileWriter(file),o);
		} catch (Exception e) {
			throw new Error("Unable to write: "+file, e);
		}
	}
	
	public static Object readObjectOrError(File f)
	{
		// Goes through readMap, so the file must hold a JSON object. Any failure, including a
		// top-level array, becomes an Error that names the file.
		try (FileReader r=new FileReader(f))
		{
			return readMap(r);
		}
		catch (Exception e)
		{
			throw new Error("Unable to read: "+f, e);
		}
	}
}
