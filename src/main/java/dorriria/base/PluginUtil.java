/*
 * Builds classloaders for build plugins, instantiates plugin classes in them, and describes
 * classloader chains when loading fails. Class path strings become file URLs after an existence
 * check. Compat plugins get a two-level loader chain; other plugin types get a single loader under
 * the API classloader. Instantiation runs with the plugin loader as the thread context classloader
 * and turns load failures into plugin problems.
 */
package dorriria.base;

import dorriria.util.FileUtil;
import dorriria.util.StringUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class PluginUtil {

    /**
     * Gives the loader a readable label for classloader listings and toString, in place of the
     * default object text.
     */
    public static class PluginClassLoader extends URLClassLoader {
        public PluginClassLoader(URL[] urlArray, ClassLoader parent) {
            super(urlArray, parent);
        }

        public String getName() {
            return "DorriRia Plugin Classloader";
        }

        public String toString() {
            return getName();
        }
    }

    public static String displayClassloader(PathJanitor janitor, ClassLoader cl) {
        StringBuilder r = new StringBuilder();
        // Walks from the given loader up through each parent until getParent returns null, writing
        // one block per loader.
        while (cl != null) {
            Class clClass = cl.getClass();
            String name = clClass.getCanonicalName();
            r.append("    " + name + "\n");

            if (cl instanceof URLClassLoader) {
                URL[] urls = ((URLClassLoader) cl).getURLs();
                for (int i = 0; i < urls.length; i++) {
                    r.append("        "
                            + janitor.formatAsDisplayPath(new File(urls[i]
                                    .getFile())) + "\n");
                }
            } else {
                // Loaders that are not URLClassLoaders are asked reflectively for a public
                // no-argument detail() method. A loader without one shows "(cannot display)", and
                // any other failure prints its message.
                try {
                    Method method = clClass.getMethod("detail");
                    r.append("    " + (String) method.invoke(cl));
                } catch (NoSuchMethodException e) {
                    r.append("        (cannot display)");
                } catch (Exception e) {
                    r.append("        (error in detail()" + "-" + e.getMessage()
                            + ")");
                }
                r.append("\n");
            }

            cl = cl.getParent();
        }
        return r.toString();
    }

    public static URL[] asURLArray(Collection<String> classPath)
            throws DorriRiaException {

        Collection<URL> urls = new ArrayList<URL>(classPath.size());
        for (String s : classPath) {

            File f = new File(s);

            // Every entry must name an existing file or directory; the first missing one aborts
            // with an internal error that shows its canonical path.
            if (!f.exists()) {
                throw DorriRiaException.newInternalError("Non existent file: "
                        + FileUtil.canonicalFile(f));
            }

            try {
                urls.add(f.toURI().toURL());
            } catch (MalformedURLException e) {
                // A URL built from a File's URI is not expected to be malformed, so this case
                // becomes an Error rather than a checked exception.
                throw new Error(e);
            }

        }
        return urls.toArray(new URL[classPath.size()]);
    }

    public static ClassLoader newUrlClassLoader(ClassLoader parent,
            Collection<String> classPath) throws DorriRiaException {

        URL[] urlArray = asURLArray(classPath);

        return new PluginClassLoader(urlArray, parent);
    }

    public static ClassLoader createPluginClassLoader(
            BuildPluginType pluginType, ClassLoader apiClassLoader,
            Collection<String> classPath) throws DorriRiaException {

        // Compat plugins get two layers: jars whose names contain "dorriria-api" load first in a
        // loader above the host API, so the implementation jars see that API version.
        if (BuildPluginType.COMPAT == pluginType) {

            // The HashSets drop duplicate entries, and the URL order within each layer follows the
            // set's iteration order rather than the given class path.
            Collection<String> compatApiCP = new HashSet<String>();
            Collection<String> compatImplCP = new HashSet<String>();
            for (String s : classPath) {
                String fname = new File(s).getName();

                if (fname.contains("dorriria-api")) {
                    compatApiCP.add(s);
                } else {
                    compatImplCP.add(s);
                }
            }

            // A compat plugin with no jar whose name contains "dorriria-api" fails with an
            // internal error that lists the whole class path.
            if (compatApiCP.size() == 0) {
                throw DorriRiaException.newInternalError("Expected api part:\n    "
                        + StringUtil.join("\n    ", classPath));
            }

            // For example, entries lib/dorriria-api.jar and lib/plugin.jar give a chain running
            // from the plugin.jar loader, to the dorriria-api.jar loader, to apiClassLoader.
            ClassLoader compatApiCL = PluginUtil.newUrlClassLoader(
                    apiClassLoader, compatApiCP);

            ClassLoader compatImplCL = PluginUtil.newUrlClassLoader(
                    compatApiCL, compatImplCP);

            return compatImplCL;

        } else {
            return PluginUtil.newUrlClassLoader(apiClassLoader, classPath);
        }
    }

    public static Object instantiate(PathJanitor janitor, ClassLoader cl,
            String class_) throws DorriRiaException {

        // Saved so the finally block can restore the caller's context classloader even when
        // loading or construction fails.
        ClassLoader callingCL = Thread.currentThread()
                .getContextClassLoader();

        try {
            // Set before loading, so that plugin static initialisers and constructors that consult
            // the context classloader see the plugin's loader.
            Thread.currentThread().setContextClassLoader(cl);
            Class pluginClass = cl.loadClass(class_);
            return pluginClass.newInstance();
        } catch (Throwable e) {
            // A missing class produces a message that names the class and lists the loader chain,
            // without a cause. Every other throwable, Errors included, is wrapped as the cause of
            // a plugin problem.
            if ((e instanceof NoClassDefFoundError)
                    || (e instanceof ClassNotFoundException)) {

                String msg = "Unable to instantiate plugin: " + class_
                        + "\nMissing class: " + e.getMessage()
                        + "\nClasspath:\n"
                        + displayClassloader(janitor, cl);

                throw DorriRiaException.newPluginProblem(msg);
            } else {
                throw DorriRiaException.newPluginProblem(
                        "Could not instantiate plugin", e);
            }

        } finally {
            Thread.currentThread()
                    .setContextClassLoader(callingCL);
        }

    }

}
