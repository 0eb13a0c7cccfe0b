/*
 * Loads system plugins, which are repository providers and compatibility layers, each in its own
 * class loader. It uses a JSON path file per plugin stored under system/plugins in the home
 * directory. usePlugin picks the plugin version from a setting, or from the built-in table, and
 * first tries an existing path file with a matching version. Otherwise it builds and releases the
 * plugin module with a second, quieter DorriRia and loads again, now requiring the path file.
 * registerSystemPlugin writes those path files under the same names that usePlugin looks up. The
 * installer instance is passed this object, and its HOME locates every path file.
 */
package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.api.log.ILogger;
import dorriria.api.repo.AbstractRepositoryProvider;
import dorriria.base.BuildPluginType;
import dorriria.base.DorriRiaException;
import dorriria.base.DorriRiaLogger;
import dorriria.base.PluginUtil;
import dorriria.base.Task;
import dorriria.compat.AbstractCompatability;
import dorriria.compat_0_8.Compatability;
import dorriria.core.impl.BuildTask;
import dorriria.core.impl.DependencyType;
import dorriria.core.impl.KeyE;
import dorriria.core.impl.Version;
import dorriria.repo.http.HttpRepositoryProvider;
import dorriria.util.CollectionUtil;
import dorriria.util.ErrorFormatting;
import dorriria.util.FileUtil;
import dorriria.util.JSONUtil;
import dorriria.version.DorriRiaVersion;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SystemPlugins {
    /**
     * Built-in plugin versions by plugin name. A "version-<name>" setting can override an entry. A
     * name absent here with no setting makes usePlugin report no such system module and makes
     * registerSystemPlugin skip the module.
     */
    private static Map<String,Version> name2version = CollectionUtil.newMap( 
            "repo.svn",    Version.newTag( "0.8-5"),
            "repo.maven",  Version.newTag( "0.8"),
            "repo.ivy",    Version.newTag( "0.8"),
            "compat.0_7", Version.newRevision( "0.8", "499")
            ); 
    static final String PLUGIN_SUBDIR = "system/plugins/";
    private final DorriRia           dorriria;
    private final DorriRia           installDorriRia;
    private final ILogger           logger;

    private static Version getVersion(DorriRia dorriria, String name) {
        String version = dorriria.getSettingProp( "version-" + name);
        // Version.fromString receives the setting text and this name's table entry. A null result
        // is what callers treat as an unknown plugin.
        return Version.fromString( version, name2version.get( name));
    }
    
    SystemPlugins( DorriRia dorriria) {
        // The installer runs a separate DorriRia on cloned options: skipping allowed, quieter unless
        // very verbose, and no workspaces.
        DorriRia.Options o = (DorriRia.Options) dorriria.options.clone();
        o.noSkipping = false;
        o.verbosity = o.verbosity.isVeryVerbose() ? DorriRia.Verbosity.two : DorriRia.Verbosity.normal;
        o.workspaces = null;

        // use a development home when classes are loaded from a directory
        File homeDev = getHomeOfDorririaClasses();
        if ( homeDev != null) {
            o.home = homeDev;
        }
        // dorriria is the host instance, used for credentials. installDorriRia runs plugin builds
        // under a "Installing System Plugin" sub-logger and owns HOME for path files.
        this.dorriria = dorriria;
        this.installDorriRia = new DorriRia( dorriria.apiClassLoader, o, (DorriRiaLogger)dorriria.logger.newSubLogger( "Installing System Plugin"), false, this);
        // Warnings and plugin loading messages go to the host logger, not the installer's
        // sub-logger.
        this.logger = dorriria.logger;
    }

	/**
	 * A resource URL for "." with the file protocol means the classes sit in a directory rather
	 * than a jar. The returned path "../_dorriria" is resolved against the process working
	 * directory, not the class location.
	 */
	private File getHomeOfDorririaClasses() {
		URL url = SystemPlugins.class.getResource( ".");
        if ( url != null && "file".equals( url.getProtocol())) {
            return FileUtil.canonicalFile( new File( "../_dorriria"));
        }
		return null;
	}

    /**
     * Builds the plugin as module "dorriria" plus name at version v. A working version needs a
     * home directory and resolves the project from the workspace. Any other version is resolved as
     * a public top-level dependency. The finally block closes the report and task even on failure.
     * Any exception, including configuration problems, is rethrown as an internal error naming the
     * plugin.
     */
    private Module installModule(String name, Version v) throws DorriRiaException {
        KeyE key = new KeyE( ElementType.module, "release", "dorriria", name, v);
        try {
            Task.start( "Install module", key);
            installDorriRia.report.startResolve( installDorriRia.context, "Install " + key.fullnameAndVersion());
            try {                
                Module module;
                if ( key.version.isWorking()) {
                    if ( installDorriRia.options.home == null) {
                        throw DorriRiaException.newInternalError( "Cannot use working version of plugin: " + key);
                    } else {
                        module = (Module) installDorriRia.context.resolveWorkspaceElement( key.fullname());
                        if ( module == null) {
                            throw DorriRiaException.newConfProblem( "No dorriria project: " + key.fullname());
                        }
                    }
                } else {
                    module = (Module) installDorriRia.context.resolveElement( DependencyType.TOP, "public", key);
                }
                SystemPlugins.Install install = new Install( installDorriRia, module);
                install.go();
                return module;
            } finally {
                installDorriRia.report.endResolve();
                Task.end( key);
            }
        } catch ( Exception e) {
            throw DorriRiaException.newInternalError( "Failed to install repository provider: " + name, e);
        }
    }
    
    /** resolve classpath entries, leaving the non-remapped dorriria-api to the parent loader */ 
    private List<String> addInParentDir( List<String> classpath) {
        List<String> r = new ArrayList( classpath.size());
        for ( String s: classpath) {
            // Plain dorriria-api jars are dropped so that those classes come from the parent loader
            // and are shared with the host; remapped jars stay.
            if ( s.contains( "dorriria-api") && ! s.contains( "remap")) {
                // only the remapped api jar stays on the classpath
                continue;
            }
            // Relative entries become absolute against the installer's HOME, so the class loader
            // does not depend on the working directory.
            s = installDorriRia.HOME.getPossiblyRelativeFile( new File( s)).getAbsolutePath();
            r.add( s);
        }
        return r;
    }

    private File getPluginPathFile( String name) {
        String relativePath = PLUGIN_SUBDIR + name;
        return  installDorriRia.HOME.getFile( relativePath);
    }

    /**
     * Strict variant: a missing or unreadable file is an internal error. It is used after
     * installation, when the file must exist.
     */
    private PluginPath expectPluginPath(File pathFile) throws DorriRiaException {
        if ( ! pathFile.exists()) {
            throw DorriRiaException.newInternalError( "Expected " + installDorriRia.getPathInWorkspace( pathFile));
        }
        try {
            return PluginPath.read( pathFile);
        } catch ( Exception e) {
            throw DorriRiaException.newInternalError( "Unable to read system plugin path file: " + installDorriRia.getPathInWorkspace( pathFile), e);
        }
    }

    /**
     * Lenient variant: a missing file gives null silently, and an unreadable one gives null with a
     * warning. Callers treat null as "not installed".
     */
    private PluginPath getPluginPath( File pathFile) {
        if ( ! pathFile.exists()) {
            return null;
        }
        try {
            return PluginPath.read( pathFile);
        } catch ( Exception e) {
            logger.warn( "Unable to read system plugin path file: " + installDorriRia.getPathInWorkspace( pathFile), e);
            return null;
        }
    }
    
    /**
     * The plugin loader's parent is the loader of this class, so the api jars dropped by
     * addInParentDir resolve there. In debug mode, a COMPAT plugin also has its parent loader's
     * path displayed.
     */
    private Object loadPlugin( BuildPluginType type, File pathFile, PluginPath path) throws DorriRiaException {
        String pluginClass = path.class_;
        List<String> classpath = addInParentDir( path.classpath);
        ClassLoader cl = PluginUtil.createPluginClassLoader( type, getClass().getClassLoader(), classpath);
        if ( installDorriRia.isDEBUG()) {
            if ( type == BuildPluginType.COMPAT) {
                logger.log( "path for '" + pathFile.getName() + "' api part: ");
                logger.log( PluginUtil.displayClassloader( installDorriRia, cl.getParent()));
            }
            logger.log( "path for '" + pathFile.getName() + "': ");
            logger.log( PluginUtil.displayClassloader( installDorriRia, cl));
        }
        return PluginUtil.instantiate( installDorriRia, cl, pluginClass);        
    }
    
    private Object loadPlugin( BuildPluginType type, String name, Version v) throws DorriRiaException {
        try {
            File pathFile = getPluginPathFile( name);
            PluginPath path = expectPluginPath( pathFile);
            String version = path.version;
            // A path file recorded for a different version is an error here. loadPluginAttempt
            // instead treats it as not installed, which causes a reinstall.
            if ( version != null && ! v.toString().equals( version)) {
                throw DorriRiaException.newInternalError( "Invalid version: " + version);
            }
            return loadPlugin( type, pathFile, path);
        } catch ( Exception e) {
            throw DorriRiaException.newInternalError( "Unable to load system plugin", e);
        }        
    }
    
    private Object loadPluginAttempt( BuildPluginType type, String name, Version v) {
        File pathFile = getPluginPathFile( name);
        PluginPath path = getPluginPath( pathFile);
        if ( path == null) {
            return null;
        }
        try {
            String version = path.version;
            if ( version != null && ! v.toString().equals( version)) {
                return null;
            }
            return loadPlugin(type, pathFile, path);
        } catch ( Exception e) {
             logger.warn( "Problem loading previously installed plugin: " + name, e);
             return null;
        }        
    }
    
    /**
     * Example for "repo.svn": the version comes from the table unless a setting overrides it. If a
     * path file with that version exists, it is loaded directly. Otherwise the module is installed
     * and loadPlugin must find a matching path file.
     */
    private Object usePlugin( BuildPluginType type, String name) throws DorriRiaException {
        logger.log( "*using '" + name + "'");
        Version v = getVersion( installDorriRia, name);
        if ( v == null) {
            throw DorriRiaException.newInternalError( "No such system module: " + name, null);
        }
        Object plugin = loadPluginAttempt(type, name, v);
        if ( plugin == null) {
            installModule(name, v);
            Task.start( "load plugin", name);
            try {
                plugin = loadPlugin( type, name, v);
            } finally {
                Task.end( name);
            }
        }
        return plugin;
    }
    
    /**
     * Version _0_8 is built in and needs no plugin. Other versions drop the leading character of
     * the enum name: a constant named "_0_7" gives "compat.0_7", which is a key of the version
     * table.
     */
    public AbstractCompatability useCompatability( DorriRiaVersion v) throws DorriRiaException {
        if ( DorriRiaVersion._0_8 == v) {
            return new Compatability();
        }
        String name = "compat." + v.name().substring( 1);
        return (AbstractCompatability) usePlugin( BuildPluginType.COMPAT, name);
    }

    /**
     * Maps a repository type to its plugin name. Its keys also form the list of known types shown
     * when a type is unknown.
     */
    private static Map<String,String> type2plugin = CollectionUtil.newMap( 
            "svn", "repo.svn",
            "maven", "repo.maven",
            "ivy", "repo.ivy",
            "http", "repo.http"
            );
    public AbstractRepositoryProvider useRepoProvider( String repoType) throws DorriRiaException {
        // "http" is served by a provider built in-process. It gets a logger but no credentials
        // file and never goes through usePlugin.
        if ( "http".equals( repoType)) {
            AbstractRepositoryProvider r = new HttpRepositoryProvider();
            r.initLogger( logger.newSubLogger( "repo.http"));
            return r;
        }
        // get real name of plugin
        String name = type2plugin.get( repoType);
        if ( name == null) {
            throw DorriRiaException.newInternalError( "Unknown repository type: " + repoType + "\nFrom:-" + ErrorFormatting.fromList( type2plugin.keySet()));
        }
        AbstractRepositoryProvider r = (AbstractRepositoryProvider) usePlugin( BuildPluginType.REPO, name);
        r.initLogger( logger.newSubLogger( name));
        // Credentials come from a file named after the type, for example "svn.logins" for "svn".
        r.initCredentials( dorriria.getCredentialsFile( repoType + ".logins"));
        return r;        
    }
    
    /**
     * The version check only decides whether the module is a system plugin. The recorded version
     * is the module key's own version. Modules in other orgs use the full name as their file name.
     * An IOException while writing is rethrown as an Error.
     */
    public void registerSystemPlugin( ModuleC moduleC, Collection<String> classpath) {
        Module module = moduleC.element;
        KeyE key = module.key;
        Version v = getVersion ( module.dorriria, key.name);
        if ( v == null) {
            return;
        }
        PluginPath path = new PluginPath( key.version.toString(), module.buildPlugin.getPluginClass(), new ArrayList(classpath));
        String name;
        // Modules in the "dorriria" org are stored under their short name, matching the lookups made
        // by usePlugin.
        if ( key.org.equals( "dorriria")) {
            name = key.name;
        } else {
            name = key.fullname();
        }
        try {
            File classpathFile = getPluginPathFile( name);
            FileUtil.mkdirOrFail( classpathFile.getParentFile());
            path.write( classpathFile);
        } catch ( IOException e) {
            throw new Error( e);
        }
    }
    
    /**
     * Each file in the plugin directory adds one entry, null where getPluginPath returns null. A
     * missing directory gives an empty list.
     */
    public List<PluginPath> listInstalledPlugins() {
        List<PluginPath> r = new ArrayList<PluginPath>();
        File subdir = installDorriRia.HOME.getFile( PLUGIN_SUBDIR);
        if ( subdir.isDirectory()) {
            for ( File pathFile: subdir.listFiles()) {
                PluginPath path = getPluginPath( pathFile);
                r.add( path);
            }
        } else {
            return r;
        }
        return r;
    }
    
    /**
     * Runs a one-module release build for installModule on the installer DorriRia.
     */
    public static class Install extends BuildPlanRunner {
        final DorriRia dorriria;
        final Module module;
        public Install( DorriRia dorriria, Module module) throws Exception {
            this.dorriria = dorriria;
            this.module = module;
        }
        
        @Override
        protected DorriRia getDorriRia() {
            return dorriria;
        }

        @Override
        public void go() throws Exception {
            // The module's default configuration is built with ModuleC.NOAPI and then run as a
            // release build.
            BuildPlan bp = new ModuleBuildPlan( getDorriRia(), (ModuleC) module.getDefault(), ModuleC.NOAPI);
            go( bp, BuildTask.build_release);
        }

        @Override
        public String getKey() {
            return "install " + module.key;
        }
    }

    /**
     * On-disk record of an installed plugin: version, class name and classpath. It is written as a
     * JSON object with the keys "version", "class" and "classpath".
     */
    public static class PluginPath {
        public final String version;
        public final String class_;
        public final List<String> classpath;
        
        PluginPath( String version, String pluginClass, List<String> classpath) {
            this.version = version;
            this.class_ = pluginClass;
            this.classpath = classpath;
        }
        
        public void write( File file) throws IOException {
            Map<String, Object> m = new HashMap( 3);
            m.put( "version", version);
            m.put( "class", class_);
            m.put( "classpath", classpath);
            JSONUtil.writeObject( file, m);
        }

        @SuppressWarnings( "unchecked")
        public static PluginPath read( File file) throws Exception {
            // A missing key raises NullPointerException. expectPluginPath wraps it as an internal
            // error, and getPluginPath turns it into a warning and null.
            Map<String,Object> m = JSONUtil.readMap( new FileReader( file));
            String version = (String)m.get( "version");
            String pluginClass = (String) m.get( "class");
            List<String> classpath = (List<String>) m.get( "classpath");
            if ( version == null) {
                throw new NullPointerException();
            }
            if ( pluginClass == null) {
                throw new NullPointerException();
            }
            if ( classpath == null) {
                throw new NullPointerException();
            }
            return new PluginPath( version, pluginClass, classpath);
        }
    }
}
