/*
 * Turns command-line arguments and property files into string maps, reads option fields by their
 * dashed names, and renders option help and current values as text. Keys are dashed while fields
 * are camelCase, and StringUtil converts between the two. Both formatters walk the list from
 * displayOrder, where null entries mark group breaks. interpret passes parsed arguments to an
 * OptionsBuilder and returns the messages it collected.
 */
package dorriria.options;

import dorriria.util.CollectionUtil;
import dorriria.util.SafeCallable;
import dorriria.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class OptionsUtil {
	
	/**
	 * A "?" as the first argument asks for the option listing.
	 */
	public static boolean isPrintOptions(String[] args) {
		return args.length >= 1 && "?".equals(args[0]);
	}

	public static Object getValue(Object optionsObj,String fieldNameDashed) {
		String fieldName = StringUtil.camelCaseFromDashed(fieldNameDashed);
		Class optionsClass = optionsObj.getClass();
		try {
			// getField finds only public fields, so a non-public option is reported as missing.
			Field field = optionsClass.getField(fieldName);
			return field.get(optionsObj);			
		} 
		catch (NoSuchFieldException e) {
			throw new Error("No such field: " + fieldName);
		} 
		catch (Exception e) {
			throw new Error(e);
		}
	}
	
	private static Object newDefault(Class optionsClass) {
		try {
			// Needs an accessible no-argument constructor; this fresh instance supplies the
			// defaults shown in the help text.
			return optionsClass.newInstance();
		}
		catch(Exception e) {
			throw new Error("Could not instantiate options object",e);
		}
	}

	/**
	 * Fields named in DisplayOrder come first, then the rest sorted by name. For example,
	 * DisplayOrder {"a-b","","c"} with public fields aB, c and d gives [aB, null, c, null, d].
	 */
	private static List<Field> displayOrder(Class optionsClass,CollectionUtil.Filter<String> filter) {

		DisplayOrder displayOrderAnnotation = (DisplayOrder)optionsClass.getAnnotation(DisplayOrder.class);

		String[] displayOrder = new String[0];
		if(displayOrderAnnotation != null) {
			displayOrder = displayOrderAnnotation.value();
		}

		Field[] fields = optionsClass.getFields();
		Arrays.sort(fields,new Comparator<Field>() {
			public int compare(Field o1,Field o2) {
				return o1.getName().compareTo(o2.getName());
			}			
		});

		List<Field> r = new ArrayList<Field>(displayOrder.length + fields.length);

		Set<Field> done = new HashSet<Field>(displayOrder.length);

		for(String fieldName: displayOrder) {
			// An empty entry becomes a separator and is not passed to the filter.
			if(!"".equals(fieldName)) {
				if (filter.accept(fieldName)) {
					try {
						Field f = optionsClass.getField(StringUtil.camelCaseFromDashed(fieldName));
						r.add(f);
						done.add(f);
					}
					catch(Exception e) {
						// A listed name with no public field stops formatting with an Error.
						throw new Error("No such field '" + fieldName + "'",e);
					}
				}
			}
			else {
				r.add(null);
			}
		}

		// This break is added even when every field was already listed, leaving a trailing null
		// that prints nothing.
		if(displayOrder.length > 0 && fields.length > 0) {
			r.add(null);
		}

		for(Field f: fields) {
			if(!done.contains(f)) {
				if(filter.accept(StringUtil.camelCaseToDashed(f.getName()))) {
					r.add(f);
				}
			}
		}

		return r;

	}

	public static String formatOptions(Class optionsClass) {
		return formatOptions(optionsClass,CollectionUtil.ACCEPT_ALL);
	}

	public static String formatOptions(final Class optionsClass,CollectionUtil.Filter<String> filter) {

		final Object optionsDefault = newDefault(optionsClass);

		final StringBuilder sb = new StringBuilder();

		sb.append("Available Options:-\n");

		return new SafeCallable<String>() {
			public String run() {

				List<Field> displayOrder = OptionsUtil.displayOrder(optionsClass,filter);

				boolean separate = false;

				for(Field f: displayOrder) {

					// A null only sets a flag, so consecutive breaks produce one blank line, and a
					// break at the end produces none.
					if(f == null) {
						separate = true;
						continue;
					}

					if(separate) {
						sb.append("\n");
						separate = false;
					}

					format(f);

				}

				return sb.toString();


			}

			public boolean format(Field f) {
				try {
					Object default_ = f.get(optionsDefault);

					// The filter gets the dashed name, as in displayOrder.
					if (!filter.accept(StringUtil.camelCaseToDashed(f.getName()))) {
						return false;
					}

					sb.append(StringUtil.lpad(20, StringUtil.camelCaseToDashed(f.getName())));
					sb.append("=<" + f.getType().getSimpleName() + ">");
					// A required field is marked with "*"; otherwise a non-empty default follows a
					// slash, e.g. "port=<int>/8080" with the name padded to 20.
					if(f.getAnnotation(Required.class) != null) {
						sb.append("*");
					}
					else if(!StringUtil.isEmptyString(default_)) {
						sb.append("/" + default_);
					}
					sb.append("\n");
					return true;
				}
				catch(Exception e) {
					throw new Error("Unable to format option field '" + f.getName() + "'",e);
				}	
			}

		}.run();

	}

	public static String formatOptionValues(Object optionsObj) {
		return formatOptionValues(optionsObj,CollectionUtil.ACCEPT_ALL);
	}

	public static String formatOptionValues(Object optionsObj,Set<String> set) {
		return formatOptionValues(optionsObj,newFilter(set));
	}

	public static String formatOptionValues(final Object optionsObj,CollectionUtil.Filter<String> filter) {

		final Class optionsClass = optionsObj.getClass();

		String r = new SafeCallable<String>() {

			StringBuilder sb = new StringBuilder();

			public String run() {

				List<Field> displayOrder = OptionsUtil.displayOrder(optionsClass,filter);

				boolean separate = false;

				for(Field f: displayOrder) {

					if(f == null) {
						separate = true;
						continue;
					}

					if(separate) {
						sb.append("////\n");
						separate = false;
					}

					format(f);

				}

				return sb.toString();


			}

			public void format(Field f) {
				try {
					Object v = f.get(optionsObj);
					sb.append("//// ");
					sb.append(StringUtil.lpad(20, StringUtil.camelCaseToDashed(f.getName())));
					sb.append(": ");
					sb.append("" + v);
					sb.append("\n");
				}
				catch(Exception e) {
					throw new Error("Unable to format option field '" + f.getName() + "'",e);
				}			
			}

		}.run();

		return r + "////";

	}

	public static Map<String,String> read(String[] args) {
		Map<String,String> options = new HashMap<String,String>(args.length);
		for(String s: args) {
			// The limit of 2 keeps later '=' signs in the value: "a=b=c" gives key "a" and value
			// "b=c". A bare "verbose" becomes "true", and a repeated key keeps its last value.
			String[] parts = s.split("=",2);
			String key = parts[0];
			String value;
			if(parts.length == 1) {
				value = "true";
			}
			else {
				value = parts[1];
			}
			options.put(key,value);
		}
		return options;
	}

	public static Map<String,String> readPropertyFile(File f) throws IOException {
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(f)) {
			properties.load(in);
		}
		// Properties is a Hashtable of Objects, and the raw cast exposes it as a string map; load
		// puts only strings into it.
		return (Map)properties;
	}

	public static List<String> interpret(Object optionsObj,String[] args) {

		Map<String,String> optionsMap = read(args);

		OptionsBuilder optionsBuilder = new OptionsBuilder(optionsObj);
		// Only merges; no defaults are applied and no required fields are checked, so the result
		// holds only problems raised while assigning values.
		optionsBuilder.merge(optionsMap);

		return optionsBuilder.check();

	}


	/**
	 * Matches dashed names exactly as stored, e.g. the keys from OptionsBuilder.getSetOptions.
	 */
	private static CollectionUtil.Filter<String> newFilter(final Set<String> set) {
		return new CollectionUtil.Filter<String>() {
			public boolean accept(String f) {
				return set.contains(f);
			}		
		};
	}


}
