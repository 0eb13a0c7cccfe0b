package dorriria.options;

import dorriria.util.CollectionUtil;
import dorriria.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Fills a public-field options object from string pairs by reflection, keeping a log of errors and
 * warnings and the dashed keys counted as set.
 */
public class OptionsBuilder<O> {

	private final Class optionsClass;

	private final O optionsObj;

	private final List<Problem> problems = new LinkedList<Problem>();

	/**
	 * Holds dashed keys, as given, that were assigned by a non-default merge; later merges skip
	 * these keys, and doVerify checks required fields against them.
	 */
	private final Set<String> set = new HashSet<String>();

	public OptionsBuilder(O optionsObj) {
		optionsClass = optionsObj.getClass();
		this.optionsObj = optionsObj;
	}

	public void addError(String message) {
		problems.add(new Problem(message, true));
	}

	public void addWarning(String message) {
		problems.add(new Problem(message, false));
	}

	public Set<String> getSetOptions() {
		return set;
	}

	public O getOptionsObj() {
		return optionsObj;
	}

	/**
	 * The first non-default merge of a key wins. Defaults still assign while a key is unmarked, so
	 * a later default or merge can overwrite an earlier default. An empty value assigns nothing
	 * and leaves the key unmarked.
	 */
	private void merge(String k, String v,boolean isSet) {
		if(!set.contains(k)) {
			// Dashed keys map to camel-case public field names. A key with no matching field only
			// adds a warning.
			boolean assigned = translate(StringUtil.camelCaseFromDashed(k),v);
			if(isSet && assigned) {
				set.add(k);
			}
		}
	}

	/**
	 * Will not override values set explicitly.
	 */
	private void merge(Map<String,String> optionsMap,boolean isSet) {
		for(String k : optionsMap.keySet()) {
			merge(k,optionsMap.get(k),isSet);
		}
	}

	/**
	 * Set options but do not override options already set (i.e. from command line or 
	 * another earlier merge action). For example merged properties will be shadowed 
	 * by values given on command line.
	 */
	public void merge(Map<String,String> optionsMap) {
		merge(optionsMap,true);
	}

	/**
	 * Set options but do not override options already set (i.e. from command line or 
	 * another earlier merge action). For example merged properties will be shadowed 
	 * by values given on command line.
	 */
	public void merge(String key,String value) {
		merge(key,value,true);
	}


	/**
	 * This will not override values already set, for example default values would not 
	 * be permitted to overide options set from the command line.
	 */
	public void mergeDefault(Map<String,String> optionsMap) {
		merge(optionsMap,false);
	}

	/**
	 * This will not override values already set, for example default values would not 
	 * be permitted to overide options set from the command line.
	 */
	public void mergeDefault(String key,String value) {
		merge(key,value,false);
	}

	public void mergeArgs(String[] args) {
		merge(OptionsUtil.read(args));
	}

	public void mergePropertiesFile(File file) {
		try {
			merge(OptionsUtil.readPropertyFile(file));
		} catch (IOException e) {
			// An unreadable file adds an error and merges nothing; it does not throw.
			addError("Could not properties file: " + file);
		}
	}

	public Collection<Problem> doVerify() {
		Collection<String> missing = required(optionsClass);
		// Required names are dashed, so they match only keys given in dashed form.
		missing.removeAll(set);
		for(String key: missing) {
			addError("Required field '" + key + "' not set");
		}
		return problems;
	}

	/**
	 * Prints every problem to stderr. Returns null when there are only warnings or no problems,
	 * and a Callable that lists all problems when at least one error exists.
	 */
	public Callable<String> verify() {
		Collection<Problem> problems = doVerify();
		if(problems.size() > 0) {
			boolean exit = false;
			for(Problem p : problems) {
				System.err.println("" + p);
				if(p.error) {
					exit = true;
				}
			}
			if(exit) {
				return new Callable<String>() {
					public String call() throws Exception {
						StringBuffer sb = new StringBuffer();
						for(Problem p: problems) {
							sb.append(p + "\n");
						}
						return sb.toString();
					}
				};
			}
			else {
				return null;
			}
		}
		else {
			return null;
		}
	}
	
	/**
	 * Returns messages without the error or warning marker, so callers cannot tell the two apart.
	 */
	public List<String> check() {
		List<String> r = new ArrayList<String>(problems.size());
		for(Problem p: problems) {
			r.add(p.message);
		}
		return r;
	}

	private boolean translate(String key,String value) {
		Field f;
		try {
			f = optionsClass.getField(key);
		} catch (NoSuchFieldException e) {
			addWarning("Invalid configuration property: " + key);
			return false;
		}
		// An empty value keeps the field's current value and reports nothing.
		boolean hasValue = !StringUtil.isEmptyString(value);
		if(!hasValue) {
			return false;
		}
		try {
			Object v = getValue(f,value);
			f.set(optionsObj, v);
			return true;
		}
		catch(Exception e) {
			// A bad number, for example "abc" for an int field, or a name that no enum constant
			// has, turns into an error here, and the field keeps its old value.
			addError(e.getMessage());
			return false;
		}
	}

	@SuppressWarnings("unchecked")
	private Object getValue(String fname,Class type,String value) {

		Object v;

		if (boolean.class == type || Boolean.class == type) {
			v = Boolean.parseBoolean(value);
		} 
		else if (int.class == type) {
			v = Integer.parseInt(value);
		} 
		else if (Integer.class == type) {
			v = Integer.parseInt(value);
		}
		else if (type.isEnum()) {
			Class<Enum> enumClass = type;
			for(Enum e : enumClass.getEnumConstants()) {
				if(e.name().equals(value)) {
					return e;
				}
			}
			String list = StringUtil.join(",",enumClass.getEnumConstants());
			throw new IllegalArgumentException("Expected one of '" + list + "' property '" + fname + "'");
		}
		else if (File.class == type) {
			v = new File(value);
		}
		else if (String.class == type) {
			v = value;
		}
		else {
			throw new Error("Unsupported type: " + type.getName());
		}
		return v;
	}

	private Object getValue(Field field,String value) {

		Type gtype = field.getGenericType();
		// Only List<T> generic fields are handled. "a,b" becomes a two-element list, with each
		// element converted as T; other generic types throw an Error.
		if(gtype instanceof ParameterizedType) {
			ParameterizedType ptype = (ParameterizedType)gtype;
			if(ptype.getRawType() != List.class) {
				throw new Error("Unsupported type: " + ptype);
			}
			List<String> vals = CollectionUtil.newList(value.split(","));
			List r = new ArrayList(vals.size());
			Type p = ptype.getActualTypeArguments()[0];
			for(String s: vals) {
				Object v = getValue(field.getName(),(Class)p,s);
				r.add(v);
			}
			return r;
		}
		else {
			return getValue(field.getName(),field.getType(),value);
		}

	}

	private static Collection<String> required(Class optionsClass) {

		Collection<String> r = new HashSet<String>();

		Field[] fields = optionsClass.getFields();
		for(Field f: fields) {
			Required required = f.getAnnotation(Required.class);
			if(required != null) {
				r.add(StringUtil.camelCaseToDashed(f.getName()));
			}
		}

		return r;

	}

	/**
	 * Kept in order of addition. The error flag decides whether verify reports failure.
	 */
	public static class Problem {

		public final String message;
		public final boolean error;

		public Problem(String message,boolean error) {
			this.message = message;
			this.error = error;
		}

		@Override
		public String toString() {
			return (error? "[ERROR]" : "[WARNING]") + message;
		}

	}

}
