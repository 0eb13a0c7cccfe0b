/*
 * Turns command-line arguments into a configured DorriRia instance, runs a subclass's build, and
 * reports warnings and errors. The public run(String[]) reads and verifies options through the
 * subclass hooks getOptions, readOptions and formatOptionValues. It then creates the DorriRia on
 * the parent of the runner's class loader and passes it to init0, which stores it and registers
 * the repository providers added earlier. The private run() calls init1 and go, prints warnings,
 * turns any Throwable into a Callable holding the error report, and then generates the HTML
 * report.
 */
package dorriria.core.run;

import dorriria.api.core.IEBuildRunner;
import dorriria.api.plugin.IEclipseNature;
import dorriria.api.repo.AbstractRepositoryProvider;
import dorriria.base.DorriRiaException;
import dorriria.base.DorriRiaLogger;
import dorriria.base.PluginUtil;
import dorriria.base.ReportBuilder;
import dorriria.core.BuildPlanRunner;
import dorriria.core.DorriRia;
import dorriria.core.Element;
import dorriria.core.ElementC;
import dorriria.core.ModuleVersion;
import dorriria.core.impl.BuildTask;
import dorriria.htmlreport.HtmlReport;
import dorriria.options.OptionsBuilder;
import dorriria.options.OptionsUtil;
import dorriria.util.CollectionUtil;
import dorriria.util.FileUtil;
import dorriria.util.ZipUtil;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Extension point for other runners - sequencing with quite minimal types
 */
public abstract class DorriRiaRunner extends BuildPlanRunner implements IEBuildRunner
{
	/**
	 * Filled by addRepoProvider and read only in init0. The linked map keeps insertion order, so
	 * providers are registered in the order they were added; adding the same type twice keeps only
	 * the later provider.
	 */
	private Map<String, AbstractRepositoryProvider> repoProviders = new LinkedHashMap<String, AbstractRepositoryProvider>(0);

	protected DorriRiaRunner()
	{
	}

	@Override
	protected DorriRiaLogger getLogger()
	{
		return getDorriRia().logger;
	}

	private DorriRia dorriria;

	@Override
	protected DorriRia getDorriRia()
	{
		// Any call before init0 fails with an Error instead of handing back null; getLogger goes
		// through this method too, so logging also needs init0 first.
		if (dorriria==null)
			throw new Error("Not initialised");
		return dorriria;
	}

	private static String versionCode()
	{
		// ModuleVersion.STRING is never null, so this always returns it and the branch and
		// revision lines below are never reached.
		if (ModuleVersion.STRING != null)
			return ModuleVersion.STRING;
		String r = "";
		if (ModuleVersion.BRANCH != null)
			r+=ModuleVersion.BRANCH+"/";
		r+= ModuleVersion.REVISION;
		return r;
	}

	public void go(ElementC cElement, BuildTask task) throws Exception
	{
		// Reads the field directly rather than through getDorriRia, so it must only be called
		// after init0. It builds the plan for one configured element and hands it to the inherited
		// plan-based go.
		go(dorriria.getBuildPlan(cElement), task);
	}

	protected abstract DorriRia.Options getOptions();
	protected abstract void readOptions(OptionsBuilder optionsBuilder, String[] args);
	protected abstract void formatOptionValues(OptionsBuilder optionsBuilder);

	/**
	 * First init stage. Providers added through addRepoProvider after this call are never pushed
	 * into REPOS.
	 */
	protected void init0(DorriRia dorriria)
	{
		this.dorriria = dorriria;
		for (String repoType: repoProviders.keySet())
		{
			dorriria.REPOS.addProviderPlugin(repoType, repoProviders.get(repoType));
		}
	}

	/**
	 * Second init stage, run inside the error handling of run(): if any configured workspace is
	 * not an existing directory, a bad-request exception ends the run with an error report.
	 */
	protected void init1() throws DorriRiaException
	{
		for (File f: dorriria.options.workspaces)
			if (!f.isDirectory())
				throw DorriRiaException.newBadRequest("Invalid directory: "+f.getPath());
	}

	/**
	 * The parent loader must see the plugin API (IEclipseNature) but not the core (DorriRia); a
	 * loader that can load DorriRia is rejected even if it also has the API.
	 */
	private boolean isValidApiClassLoader(ClassLoader apiClassLoader)
	{
		// Checks run in order: if the core class loads, the loader is rejected at once; otherwise
		// it is accepted only if the plugin API class loads.
		try
		{
			apiClassLoader.loadClass(DorriRia.class.getName());
			return false;
		}
		catch (ClassNotFoundException e)
		{
		}
		try
		{
			apiClassLoader.loadClass(IEclipseNature.class.getName());
			return true;
		}
		catch (ClassNotFoundException e)
		{
		}
		return false;
	}

	/**
	 * Returns null when options are only printed or when the build succeeds. It returns a Callable
	 * when option verification fails or the build throws.
	 */
	@Override
	public Callable<String> run(String[] args)
	{
		DorriRia.Options options = getOptions();

		if (OptionsUtil.isPrintOptions(args))
		{
			// The option listing is taken from the running subclass's own options.
			System.err.println(OptionsUtil.formatOptions(options.getClass()));
			return null;
		}
		System.err.println("Pass argument ? to print out options");
		final OptionsBuilder optionsBuilder = new OptionsBuilder<DorriRia.Options>(options);
		this.readOptions(optionsBuilder, args);

		{
			// A non-null result carries the collected option errors; returning it stops the run
			// before any DorriRia is created.
			Callable<String> r = optionsBuilder.verify();
			if(r!=null)
				return r;
		}

		this.formatOptionValues(optionsBuilder);

		// The parent of the runner's own loader is used as the API loader; the assertion only runs
		// when assertions are enabled in the JVM.
		ClassLoader apiClassLoader = this.getClass().getClassLoader().getParent();
		assert isValidApiClassLoader(apiClassLoader);

		init0(new DorriRia(apiClassLoader, options));

		return run();
	}
	public void addRepoProvider(String repoType, AbstractRepositoryProvider provider)
	{
		repoProviders.put(repoType, provider);
	}

	private Callable<String> run()
	{
		if (getDorriRia().isDEBUG())
		{
			log("system classloader path: ");
			log(PluginUtil.displayClassloader(dorriria, ClassLoader.getSystemClassLoader()));
			log("core classloader path: ");
			log(PluginUtil.displayClassloader(dorriria, DorriRiaRunner.class.getClassLoader()));
		}

		// Warnings and the error report are both written to the logger's out stream.
		ReportBuilder.Stream report = new ReportBuilder.Stream(getLogger().out);

		try
		{
			// The inner finally prints warnings even when init1 or go throws, so they appear
			// before the error report.
			try
			{
				init1();

				this.go();
			}
			finally
			{
				getLogger().printReportOfWarnings(report);
			}
		}
		catch(final Throwable e)
		{
			getLogger().log("");
			getLogger().printReportOfError(report, e, versionCode());
			// The error was already written to the log stream. The Callable renders it again into
			// memory, so the caller gets the same report as a string.
			return new Callable<String>(){public String call() throws Exception
			{
				ReportBuilder.Memory report = new ReportBuilder.Memory();
				getLogger().printReportOfError(report, e, versionCode());
				return report.toString();
			}};
		}
		finally
		{
			// Runs on both success and failure, so an HTML report is attempted either way.
			getLogger().prime();
			printHtmlBuildReport();
		}
		return null;
	}

	protected void printHtmlBuildReport()
	{
		// No HTML report is written when there is no report database.
		if (dorriria.reportDatabase!=null)
		{
			new HtmlReport(dorriria).generate();
		}
	}

	/**
	 * Stages a directory outputDir/sourceReleaseName containing _dorriria/seed and either
	 * workspace project copies or library meta and source. It zips the directory to a sibling
	 * archive and then deletes it. For example, outputDir /out with the name foo-1.0 gives
	 * /out/foo-1.0-source.zip.
	 */
	protected void releaseSource(File outputDir, String sourceReleaseName, boolean workspace) throws Exception
	{
		DorriRia dorriria = getDorriRia();
		File releaseDir = new File(outputDir, sourceReleaseName);
		log("");
		log("Releasing source: "+dorriria.formatAsDisplayPath(releaseDir));
		File seed = new File(releaseDir, "_dorriria/seed");
		FileUtil.mkdirOrFail(seed);
		if (workspace)
		{
			for (Element e:dorriria.WORKSPACES.getResolvedElements())
			{
				if (e==null)
					continue;
				// Top-level entries named build, release or gen are left out of each project copy.
				final Set<String> ignores = CollectionUtil.newSet("build", "release", "gen");
				File projectIn = e.getProjectDirectory();
				File projectOut = new File(releaseDir, projectIn.getName());
				FileUtil.mkdirOrFail(projectOut);
				for(File f: projectIn.listFiles())
				{
					if (ignores.contains(f.getName()))
						continue;
					// A nested folder named after the output project is deleted from the copy, so
					// an earlier release output inside the project is not carried along.
					File bad = new File(FileUtil.copyToDir(f, projectOut), projectOut.getName());
					FileUtil.deleteDir(bad);
				}
			}
		}
		else
		{
			File library = new File(releaseDir, "_dorriria/library/dorriria");
			library.mkdirs();
			for (Element e:dorriria.LIBRARY.getResolvedElements())
			{
				// Each library element gets its meta files under meta in its universe
				// subdirectory. Only source elements also get their project directory copied
				// there.
				File releasePartDir = e.key.getSubDirectoryOfUniverse(library);
				File releaseMeta = new File(releasePartDir, "meta");
				FileUtil.mkdirOrFail(releaseMeta);

				for (File f: e.getMetaFiles())
				{
					FileUtil.copyToDir(f, releaseMeta);
				}
				// Only copy source parts
				if (e.isSource())
				{
					File builtSource = e.getProjectDirectory();
					FileUtil.copyToDir(builtSource, releasePartDir);
				}
			}
		}
		FileUtil.copyToDir(dorriria.HOME.getFile("seed/version"), seed);
		FileUtil.copyToDir(dorriria.HOME.getFile("seed/build.xml"), seed);
		File archive = new File(outputDir, sourceReleaseName+"-source.zip");
		log("Archiving library as: "+dorriria.formatAsDisplayPath(archive));
		ZipUtil.zipDirectoryIncludeName(archive, releaseDir);
		// The staging directory is removed once its contents are in the archive.
		FileUtil.deleteDir(releaseDir);
	}
}
