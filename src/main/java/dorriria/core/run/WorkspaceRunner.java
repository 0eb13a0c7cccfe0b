/*
 * Runs a build task over either one workspace project or every project found in the workspace
 * directories, then optionally releases sources and purges unused entries from the library.
 * readOptions fills in defaults for home, workspaces and purge-library from the parsed arguments,
 * and formatOptionValues prints the relevant options to stderr. go resolves a build plan between
 * the report's startResolve and endResolve, runs it, then handles release_source and the purge.
 * The purge builds a FileSelection of paths to keep, and purge deletes everything else under the
 * library root.
 */
package dorriria.core.run;

import dorriria.api.log.ILogger;
import dorriria.base.DorriRiaException;
import dorriria.base.PathJanitor;
import dorriria.core.BuildPlan;
import dorriria.core.BuildResolutionReport;
import dorriria.core.DorriRia;
import dorriria.core.Element;
import dorriria.core.ElementC;
import dorriria.core.SystemPlugins;
import dorriria.core.TopBuildPlan;
import dorriria.core.conf.ConfMap;
import dorriria.core.impl.BuildTask;
import dorriria.core.impl.ConfKey;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.util.FileProcessor;
import dorriria.core.util.FileSelection;
import dorriria.core.util.FileTraversal;
import dorriria.core.util.FileVisitor;
import dorriria.options.DisplayOrder;
import dorriria.options.OptionsBuilder;
import dorriria.options.OptionsUtil;
import dorriria.util.CollectionUtil;
import dorriria.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class WorkspaceRunner extends DorriRiaRunner {
    @DisplayOrder({ "task", "confs", "projectDir", "" })
    public static class Options extends DorriRia.Options {
        public BuildTask task = BuildTask.eclipse_setup;
        public String confs = "";
        public String artifact = null;
        public File projectDir;
        public boolean updateUpstream = true;
        public boolean purgeLibrary;
    }
    private final Options options = new Options();
    @Override protected DorriRia.Options getOptions() { return options; }
    @Override protected void readOptions(OptionsBuilder optionsBuilder, String[] args) {
        Options options = (Options) optionsBuilder.getOptionsObj();
        // Arguments are merged before any default is computed, so the defaults below can depend on
        // the projectDir and task the user gave.
        optionsBuilder.mergeArgs(args);
        if (options.projectDir != null) {
            // With projectDir set, home defaults to a sibling "_dorriria" directory and the
            // workspaces to the project's parent directory.
            optionsBuilder.mergeDefault("home", new File(options.projectDir, "../_dorriria").getPath());
            optionsBuilder.mergeDefault("workspaces", new File(options.projectDir, "..").getPath());
        } else {
            optionsBuilder.mergeDefault("workspaces", new File(options.home, "..").getPath());
        }
        // Purging defaults to on only for eclipse_setup across the whole workspace: task
        // eclipse_setup with no projectDir gives the string "true", and any other combination
        // gives "false".
        optionsBuilder.mergeDefault("purge-library", (options.task == BuildTask.eclipse_setup && options.projectDir == null) + "");
        // A missing home directory is recorded as an option error rather than thrown.
        if (!options.home.exists())
            optionsBuilder.addError("_dorriria directory does not exist: " + options.home);
    }
    @Override protected void formatOptionValues(OptionsBuilder optionsBuilder) {
        final Options options = (Options) optionsBuilder.getOptionsObj();
        final Set<String> set = optionsBuilder.getSetOptions();

        System.err.println("////////////////////////////////////////////////////////////");
        // Flags are shown only when true, "home" unless it is the default one (shown with debug),
        // and every other option only when it was explicitly set.
        System.err.println(OptionsUtil.formatOptionValues(options, new CollectionUtil.Filter<String>() {
            @Override public boolean accept(String f) {
                Object v = OptionsUtil.getValue(options, f);
                if ("no-skipping".equals(f) || "verbose".equals(f) || "debug".equals(f))
                    return Boolean.TRUE.equals(v);
                else if ("home".equals(f)) {
                    // The test compares the literal string, so a home given as any other spelling
                    // of the same path is still shown.
                    if ("../_dorriria".equals(String.valueOf(v)) && ! options.debug)
                        return false;
                } else
                    return set.contains(f);
                return true;
            }
        }));
        System.err.println("////////////////////////////////////////////////////////////");
        System.err.println("");
    }
    @Override public String getKey() { return "workspace"; }
    @Override public void go() throws Exception {
        // Copied onto the shared DorriRia instance before any resolving or building starts.
        getDorriRia().updateUpstream = options.updateUpstream;
        final BuildTask task = options.task;

        final BuildResolutionReport report = getDorriRia().report;
        Element theElement = null;
        report.startResolve(getDorriRia().context, "Workspace");
        final BuildPlan buildPlan;
        // A projectDir named "_dorriria" is taken to mean the whole workspace rather than a single
        // project.
        if (options.projectDir != null && !"_dorriria".equals(options.projectDir.getName())) {
            // The project is looked up by its directory name only, not by its full path.
            theElement = getDorriRia().context.resolveWorkspaceElement(options.projectDir.getName());
            if (theElement == null)
                throw DorriRiaException.newBadRequest("Not an dorriria project: " + options.projectDir);
            // The confs string is parsed into a configuration map, and its key picks which
            // configured variant of the project gets planned.
            ConfMap confSet = DorriRiaUtil.parseConfMap(options.confs);
            ConfKey confKey = new ConfKey(confSet);
            ElementC projectWithConf = theElement.getCPart(confKey);

            buildPlan = getDorriRia().getBuildPlan(projectWithConf);
        } else {
            final List<ElementC> elements = new ArrayList<ElementC>();
            log("////////////////////////////////////////////////////////////");
            log("//// Resolving workspace:-");
            for (File workspace : options.getWorkspaces()) {
                log("////      " + getDorriRia().formatAsDisplayPath(workspace));
                for (final File projectCandidate : workspace.listFiles())
                    try {
                        // A candidate that throws is logged and skipped, so one broken project
                        // does not stop the scan. One that resolves to null or has no project
                        // metadata is dropped silently, and each kept one enters with its default
                        // configuration.
                        final Element element = getDorriRia().context.resolveWorkspaceElement(projectCandidate.getName());
                        if (element != null && element.PROJECT.META != null)
                            elements.add(element.getDefault());
                    } catch (DorriRiaException e) {
                        getLogger().warn("Not a valid dorriria project: " + projectCandidate, e);
                    }
            }
            log("////////////////////////////////////////////////////////////");
            buildPlan = new TopBuildPlan(getDorriRia(), elements);
        }
        report.endResolve();
        go(buildPlan, task);

        // Release runs after the plan has run and needs the single project resolved above; on the
        // whole-workspace path theElement stays null.
        if (task == BuildTask.release_source) {
            if (theElement == null)
                throw DorriRiaException.newBadRequest("Unsupported task release_source on entire workspace. Select individual project");
            File outputDir = theElement.getReleaseDirectory();
            releaseSource(outputDir, theElement.getName(), true);
        }
        if (options.purgeLibrary) {
            getLogger().setProvisionalHeading("*** purging library ****");
            // Rooting the selection at the library root marks that root partial, so the purge
            // descends into it instead of deleting it whole.
            FileSelection keep = new FileSelection(getDorriRia().LIBRARY.root);
            DorriRia dorriria = getDorriRia();
            keep.add(dorriria.LIBRARY.meta);
            // Each plugin classpath jar keeps its whole module directory when it sits under a
            // "release" directory, otherwise only the jar itself.
            for (SystemPlugins.PluginPath p : dorriria.PLUGINS.listInstalledPlugins()) {
                for (String jar : p.classpath) {
                    File jarFile = new File(jar);
                    File moduleDir = getModuleDirOfJarFile(jarFile);
                    if (moduleDir == null) keep.add(jarFile);
                    else keep.add(moduleDir);
                }
            }
            for (File f : dorriria.LIBRARY.used) {
                keep.add(f);
            }
            purge(getLogger(), dorriria, dorriria.LIBRARY.root, keep);
        }

    }
    /**
     * Climbs from the jar to its nearest ancestor named "release" and returns that ancestor's
     * parent. For /lib/mod/release/x/mod.jar it returns /lib/mod; with no such ancestor it returns
     * null.
     */
    private static File getModuleDirOfJarFile(File jarFile) {
        File f = jarFile;
        while (f != null && ! "release".equals(f.getName()))
            f = f.getParentFile();
        if (f == null) return null;
        return f.getParentFile();
    }
    /**
     * Deletes everything under root that keep neither selects nor leads to, logging each deletion
     * or failure and a final count.
     */
    public static void purge(final ILogger logger, final PathJanitor janitor, File root, final FileSelection keep) throws Exception {
        FileVisitor<RuntimeException> deleter = new FileVisitor<RuntimeException>() {
            // A directory is deleted as a whole through file, and returning false keeps the walk
            // out of the tree just removed.
            @Override public boolean dirBefore(File target) { file(target); return false; }
            @Override public void file(File target) {
                // A failed deletion is logged and the purge goes on with the next entry.
                try {
                    FileUtil.deleteDirOrFail(target);
                    logger.log("Deleted: " + janitor.formatAsDisplayPath(target));
                } catch (IOException e) {
                    logger.log("Could not delete: " + janitor.formatAsDisplayPath(target));
                }
            }
            @Override public void dirAfter(File target) {}
        };
        int deleted = FileTraversal.traverse(new FileProcessor<Integer, Exception>() {
            // Counts entries handed to the deleter, with a whole pruned directory counting as one.
            int count;
            private void delete(File f) throws Exception { FileTraversal.traverse(deleter, f); count++; }
            @Override public void file(File f) throws Exception { if (! keep.isSelected(f)) delete(f); }
            // Fully kept directories are left alone, directories on the way to a kept path are
            // entered, and any other directory is removed whole.
            @Override public boolean dirBefore(File d) throws Exception {
                if (keep.isSelected(d)) return false;
                else if (keep.isPartiallySelected(d)) return true;
                else { delete(d); return false; }
            }
            @Override public void dirAfter(File d) throws Exception {}
            @Override public Integer finish() { return count; }
        }, root);
        if (deleted > 0)
            logger.log(deleted + " files and directories purged from library as they are no longer used by the workspace");
    }
}
