package dorriria;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Starts a runner: java -jar dorriria.jar &lt;command&gt; [name=value ...]. The runner is loaded
 * by a core class loader whose parent loads only the plugin API (dorriria.api.*), so plugins see
 * the API and not the core. The dependency jars are in lib/ beside the program jar.
 */
public class Main
{
	/**
	 * The first runner whose key equals the command runs. This order is also the order of keys in
	 * the usage text.
	 */
	private static final String[] RUNNERS = { "dorriria.core.run.WorkspaceRunner", "dorriria.core.run.ReleaseRunner" };

	public static void main(String[] args) throws Exception
	{
		// The jar's own location, so lib/ is found beside it whatever the working directory is.
		File program = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		List<URL> urls = new ArrayList<URL>();
		urls.add(program.toURI().toURL());
		// listFiles gives null when lib/ is missing; then only the program jar is on the path.
		File[] libs = new File(program.getParentFile(), "lib").listFiles();
		for (File f : libs == null ? new File[0] : libs)
			if (f.getName().endsWith(".jar"))
				urls.add(f.toURI().toURL());

		// The parent is the platform loader, not the system loader, so nothing from the class path
		// leaks in.
		ClassLoader api = new URLClassLoader(new URL[] { urls.get(0) }, ClassLoader.getSystemClassLoader().getParent())
		{
			@Override
			protected Class<?> findClass(String name) throws ClassNotFoundException
			{
				// Refusing everything outside dorriria.api here makes the child core loader define
				// those classes itself.
				if (!name.startsWith("dorriria.api."))
					throw new ClassNotFoundException(name);
				return super.findClass(name);
			}
		};
		ClassLoader core = new URLClassLoader(urls.toArray(new URL[0]), api);

		List<String> keys = new ArrayList<String>();
		for (String name : RUNNERS)
		{
			// The runner's classes belong to the core loader, not Main's, so they are reached by
			// reflection only.
			Object runner = core.loadClass(name).newInstance();
			String key = (String) runner.getClass().getMethod("getKey").invoke(runner);
			keys.add(key);
			if (args.length == 0 || !key.equals(args[0]))
				continue;
			Method run = runner.getClass().getMethod("run", String[].class);
			// The (Object) cast passes the array as one argument instead of spreading it as
			// varargs. Callable comes from the platform, so both loaders share that class.
			Callable<?> r = (Callable<?>) run.invoke(runner, (Object) Arrays.copyOfRange(args, 1, args.length));
			// Null means success; any error report gives exit 1, and usage gives 2.
			System.exit(r == null ? 0 : 1);
		}
		System.err.println("Usage: java -jar dorriria.jar <command> [name=value ...], with <command> one of " + keys
				+ "; '<command> ?' lists its options");
		System.exit(2);
	}
}
