/*
 * Drives the workspace command end to end. Each test copies example/ into a fresh workspace, edits
 * module or assembly XML where the case needs it, runs a task, and then checks console lines,
 * archive entries and report pages. A repository server process, started once for the class,
 * serves the plug-ins. newWorkspace writes the server's port into each workspace's properties, so
 * startServer must finish first.
 */
package dorriria;

import static dorriria.MainIT.JAR;
import static dorriria.MainIT.read;
import static dorriria.MainIT.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The workspace jobs on a copy of the README's example workspace, with the builder and assembler
 * plug-ins fetched from the stand-in release repository server on a free loopback port.
 */
public class WorkspaceJobsIT
{
	/**
	 * Where a module's main java_classes.jar outputs for the default configuration sit, relative
	 * to the project directory.
	 */
	static final String JARS = "release/_default/main/java_classes.jar.group/";

	/**
	 * Shared by every test and set once in startServer: the server process and the port it listens
	 * on.
	 */
	static Process server;
	static int port;

	@BeforeClass
	public static void startServer() throws Exception
	{
		// Binding port 0 on loopback asks the OS for a free port; the socket is closed at once so
		// that the server process can bind the same number.
		try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		// The server jar and its repo directory are in stubs/ beside the program jar; the server
		// gets the port and the directory as arguments and shares this JVM's console.
		server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-jar",
				new File(JAR.getParentFile(), "stubs/repo-server.jar").getPath(), "" + port,
				new File(JAR.getParentFile(), "stubs/repo").getPath()).inheritIO().start();
		// Tries to connect every 100 ms; after 101 failed attempts, about ten seconds, the last
		// IOException fails the class setup.
		for (int i = 0; ; i++) {
			try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
				return;
			} catch (IOException e) {
				if (i == 100)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopServer()
	{
		server.destroy();
	}

	/**
	 * A copy of example/ below target/it/, with a home made as the README says.
	 */
	static File newWorkspace(String name) throws IOException
	{
		Path from = new File("example").toPath();
		Path ws = new File(JAR.getParentFile(), "it/" + name).toPath();
		delete(ws);
		try (Stream<Path> files = Files.walk(from)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				// the outputs of runs in example/ itself, which .gitignore lists, are not copied
				String path = "/" + from.relativize(f).toString().replace(File.separatorChar, '/');
				// Skips directories, anything under _dorriria, and a project's build, release or
				// gen folder or dot-named entry one level down. For example,
				// /acme-app/build/x.class and /acme-app/.project are skipped, while
				// /acme-app/meta/module.xml is copied.
				if (Files.isDirectory(f) || path.matches("/_dorriria/.*|/[^/]+/(build|release|gen|\\.[^/]+)(/.*)?"))
					continue;
				Files.createDirectories(ws.resolve(from.relativize(f)).getParent());
				Files.copy(f, ws.resolve(from.relativize(f)));
			}
		}
		Files.createDirectories(ws.resolve("_dorriria/settings"));
		Files.createDirectories(ws.resolve("_dorriria/seed"));
		Files.write(ws.resolve("_dorriria/settings/properties.json"),
				("{\"repo.url-public\": \"http://localhost:" + port + "/\"}").getBytes(StandardCharsets.UTF_8));
		for (String seed : new String[] {"version", "build.xml"})
			Files.copy(new File("src/main/seed", seed).toPath(), ws.resolve("_dorriria/seed/" + seed));
		return ws.toFile();
	}

	/**
	 * Deletes a directory left by an earlier test run.
	 */
	static void delete(Path dir) throws IOException
	{
		if (Files.exists(dir))
			try (Stream<Path> old = Files.walk(dir)) {
				// A path sorts before its own descendants, so reversing the order deletes children
				// first and each directory is empty when its turn comes.
				old.sorted(Collections.reverseOrder()).forEach(f -> f.toFile().delete());
			}
	}

	static MainIT.Run workspace(File ws, String project, String... args) throws Exception
	{
		List<String> command = new ArrayList<String>(Arrays.asList("workspace", "project-dir=" + new File(ws, project)));
		command.addAll(Arrays.asList(args));
		MainIT.Run r = run(ws, command.toArray(new String[0]));
		// Fails the test unless the exit code is 0, with the run's whole output as the message.
		assertEquals(r.output, 0, r.exit);
		return r;
	}

	/** Replaces text in a project's meta/module.xml. */
	static void editModule(File ws, String project, String from, String to) throws IOException
	{
		File meta = new File(ws, project + "/meta/module.xml");
		// String.replace changes every occurrence; if from is absent, the file is rewritten
		// unchanged.
		Files.write(meta.toPath(), read(meta).replace(from, to).getBytes(StandardCharsets.UTF_8));
	}

	static List<String> entries(File zip) throws IOException
	{
		List<String> r = new ArrayList<String>();
		try (ZipFile z = new ZipFile(zip)) {
			// Gives entry names in the archive's own order; callers sort them where order does not
			// matter.
			z.stream().forEach(e -> r.add(e.getName()));
		}
		return r;
	}

	@Test
	public void buildReleaseOfModuleBuildsDependencyFirstThenSkips() throws Exception
	{
		File ws = newWorkspace("build-module");
		String out = workspace(ws, "acme-app", "task=build_release").output;
		// The first queued job fetches the artifacts of release acme-javac 1.0.
		assertTrue(out, out.contains("#1 - queued         fetch artifacts  module    release/acme-javac-1.0"));
		// acme-app depends on acme-util, so acme-util's build release must be logged as executing
		// first.
		assertTrue(out, out.indexOf("executing  build release    module    project/acme-util")
				< out.indexOf("executing  build release    module    project/acme-app"));
		assertTrue(entries(new File(ws, "acme-util/" + JARS + "acme-util-working.jar")).contains("com/acme/util/Greeting.class"));
		assertTrue(entries(new File(ws, "acme-app/" + JARS + "acme-app-working.jar")).contains("com/acme/app/App.class"));
		assertTrue(new File(ws, "acme-app/release/module.xml").isFile());
		assertTrue(new File(ws, "_dorriria/library/release/acme-javac/1.0/release/_default/main/java_classes.jar").isFile());

		String again = workspace(ws, "acme-app", "task=build_release").output;
		assertTrue(again, again.contains("skipping  build release    module    project/acme-app"));
		assertFalse(again, again.contains("executing  build release"));
	}

	@Test
	public void dependencyOnProjectInNoWorkspaceFails() throws Exception
	{
		File ws = newWorkspace("missing-dependency");
		// Renaming the dependency to acme-missing, a project that is not in the copy, must make
		// the run exit with 1.
		editModule(ws, "acme-app", "name=\"util\"", "name=\"missing\"");
		MainIT.Run r = run(ws, "workspace", "task=build_release", "project-dir=" + new File(ws, "acme-app"));
		assertEquals(r.output, 1, r.exit);
		assertTrue(r.output, r.output.contains("Repository 'local' does not support head versions (project not connected to a repository):module    project/acme-missing"));
		assertFalse(new File(ws, "acme-app/release").exists());
	}

	@Test
	public void repositoryRefToNoneAndUsingOfSystemAreConfigurationProblems() throws Exception
	{
		File ws = newWorkspace("bad-ref");
		Path meta = new File(ws, "acme-util/meta/module.xml").toPath();
		String xml = read(meta.toFile());
		// Adds a repository named mine whose ref names no defined repository, just before the
		// artifact element.
		Files.write(meta, xml.replace("<artifact", "<repositories><repository name=\"mine\" ref=\"missing\"/></repositories>\n\t<artifact")
				.getBytes(StandardCharsets.UTF_8));
		MainIT.Run r = run(ws, "workspace", "task=build_release", "project-dir=" + new File(ws, "acme-util"));
		assertEquals(r.output, 1, r.exit);
		assertTrue(r.output, r.output.contains("[conf problem] Invalid repository definition: no repository 'missing'"));

		// Starts again from the unedited xml, so this time only the using element with source
		// system is added.
		Files.write(meta, xml.replace("<artifact", "<using source=\"system\" name=\"tools\"/>\n\t<artifact").getBytes(StandardCharsets.UTF_8));
		r = run(ws, "workspace", "task=build_release", "project-dir=" + new File(ws, "acme-util"));
		assertEquals(r.output, 1, r.exit);
		assertTrue(r.output, r.output.contains("[conf problem] Element source 'system' has no repository to resolve"));
	}

	/**
	 * acme-app depends on acme-mid, excluding acme-util, which acme-mid reaches through acme-lib.
	 */
	@Test
	public void exclusionReachesEveryLevelBelowTheDependencyThatDeclaresIt() throws Exception
	{
		File ws = newWorkspace("exclude-deep");
		// Writes acme-mid depending on acme-lib, and acme-lib depending on acme-util, each without
		// an artifact element.
		for (String[] module : new String[][] {{"mid", "lib"}, {"lib", "util"}}) {
			Files.createDirectories(new File(ws, "acme-" + module[0] + "/meta").toPath());
			Files.write(new File(ws, "acme-" + module[0] + "/meta/module.xml").toPath(), ("<dorriria-module dorriria-version=\"0.8\">\n"
					+ "\t<dependencies><dependency source=\"local\" name=\"" + module[1] + "\"/></dependencies>\n</dorriria-module>\n")
					.getBytes(StandardCharsets.UTF_8));
		}
		// acme-app now depends on acme-mid and excludes util there, although util is only reached
		// two levels below acme-mid.
		editModule(ws, "acme-app", "<dependency source=\"local\" name=\"util\"/>",
				"<dependency source=\"local\" name=\"mid\"><exclude name=\"util\"/></dependency>");
		// App no longer uses Greeting, so compiling it does not need acme-util.
		Files.write(new File(ws, "acme-app/src/main/java/com/acme/app/App.java").toPath(),
				"package com.acme.app;\n\npublic class App\n{\n}\n".getBytes(StandardCharsets.UTF_8));
		// Without the exclusion the product zip also holds acme-util's jar, as
		// buildReleaseOfProductZipsTheSelectedJars expects; here only acme-app's jar may remain.
		workspace(ws, "acme-dist", "task=build_release");
		assertEquals(Arrays.asList("acme-app-working.jar"), entries(new File(ws, "acme-dist/release/dist-working.zip")));
	}

	@Test
	public void buildReleaseOfWorkspaceBuildsEveryProjectAndReportsEach() throws Exception
	{
		File ws = newWorkspace("build-workspace");
		// Without project-dir, and with home given relative to the working directory ws, every
		// project in the workspace is built.
		MainIT.Run r = run(ws, "workspace", "task=build_release", "home=_dorriria");
		assertEquals(r.output, 0, r.exit);
		assertTrue(new File(ws, "acme-util/" + JARS + "acme-util-working.jar").isFile());
		assertTrue(new File(ws, "acme-app/" + JARS + "acme-app-working.jar").isFile());
		assertTrue(new File(ws, "acme-dist/release/dist-working.zip").isFile());
		// The report has a Root page, one page per project at trunk/working, and one per library
		// release such as acme-javac/1.0.
		for (String page : new String[] {"Root", "acme-util/trunk/working", "acme-app/trunk/working", "acme-dist/trunk/working", "acme-javac/1.0", "acme-zip/1.0"})
			assertTrue(page, new File(ws, "_dorriria/report/" + page + ".html").isFile());
		String util = read(new File(ws, "_dorriria/report/acme-util/trunk/working.html"));
		assertTrue(util, util.contains(">working (rev_head -> working)</a>"));
	}

	@Test
	public void moduleWithoutBuildersIsBuiltAloneAndAsDependency() throws Exception
	{
		File ws = newWorkspace("no-builders");
		Files.createDirectories(new File(ws, "acme-doc/meta").toPath());
		// acme-doc gets acme-util's module.xml unchanged, but it has only a meta directory and no
		// sources.
		Files.copy(new File(ws, "acme-util/meta/module.xml").toPath(), new File(ws, "acme-doc/meta/module.xml").toPath());
		workspace(ws, "acme-doc", "task=build_release");
		assertTrue(new File(ws, "acme-doc/release/module.xml").isFile());

		// acme-util now depends on acme-doc, so building acme-app also builds acme-doc two levels
		// down.
		editModule(ws, "acme-util", "<dependencies/>", "<dependencies><dependency source=\"local\" name=\"doc\"/></dependencies>");
		workspace(ws, "acme-app", "task=build_release");
		assertTrue(new File(ws, "acme-app/" + JARS + "acme-app-working.jar").isFile());
	}

	@Test
	public void systemDependencyReachesTheCompile() throws Exception
	{
		File ws = newWorkspace("system-dependency");
		// java.jdk.tools points at the jar of JUnit, which the module's class uses
		String tools = new File(Assert.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		// Rewrites properties.json, keeping the server URL and adding java.jdk.tools, the key that
		// the system dependency names.
		Files.write(new File(ws, "_dorriria/settings/properties.json").toPath(), ("{\"repo.url-public\": \"http://localhost:" + port
				+ "/\", \"java.jdk.tools\": \"" + tools + "\"}").getBytes(StandardCharsets.UTF_8));
		editModule(ws, "acme-util", "<dependencies/>", "<dependencies><dependency source=\"system\" name=\"java.jdk.tools\"/></dependencies>");
		// Check refers to a JUnit class, so it compiles only if that jar reached the compile.
		Files.write(new File(ws, "acme-util/src/main/java/com/acme/util/Check.java").toPath(),
				"package com.acme.util;\n\npublic class Check\n{\n\tString text = org.junit.Assert.class.getName();\n}\n".getBytes(StandardCharsets.UTF_8));
		workspace(ws, "acme-util", "task=build_release");
		assertTrue(entries(new File(ws, "acme-util/" + JARS + "acme-util-working.jar")).contains("com/acme/util/Check.class"));
	}

	@Test
	public void buildReleaseOfProductZipsTheSelectedJars() throws Exception
	{
		File ws = newWorkspace("build-product");
		workspace(ws, "acme-dist", "task=build_release");
		List<String> zip = entries(new File(ws, "acme-dist/release/dist-working.zip"));
		Collections.sort(zip);
		assertEquals(Arrays.asList("acme-app-working.jar", "acme-util-working.jar"), zip);
		assertTrue(new File(ws, "acme-dist/release/product.xml").isFile());
	}

	@Test
	public void ifWithoutElseSelectsOnlyInItsConfiguration() throws Exception
	{
		File ws = newWorkspace("product-if");
		Path assembly = new File(ws, "acme-dist/meta/product-assembly.xml").toPath();
		// Narrows the selection to util and adds an if on debug that selects app, with no else.
		// The search text must match the example's tabs exactly, or nothing is replaced.
		Files.write(assembly, read(assembly.toFile()).replace("<include source=\"local\" name=\"app\"/>\n\t\t\t\t</module-selection>",
				"<include source=\"local\" name=\"util\"/>\n\t\t\t\t</module-selection>\n\t\t\t\t<if cond=\"debug\"><then>"
				+ "<module-selection artifact=\"java_classes.jar\"><include source=\"local\" name=\"app\"/></module-selection>"
				+ "</then></if>").getBytes(StandardCharsets.UTF_8));
		workspace(ws, "acme-dist", "task=build_release");
		assertEquals(Arrays.asList("acme-util-working.jar"), entries(new File(ws, "acme-dist/release/dist-working.zip")));
		// With confs=debug the zip name gains the configuration, giving dist-debug-working.zip,
		// and the then branch adds app.
		workspace(ws, "acme-dist", "task=build_release", "confs=debug");
		List<String> zip = entries(new File(ws, "acme-dist/release/dist-debug-working.zip"));
		Collections.sort(zip);
		assertEquals(Arrays.asList("acme-app-working.jar", "acme-util-working.jar"), zip);
	}

	@Test
	public void buildCleanRemovesBuildAndRelease() throws Exception
	{
		File ws = newWorkspace("clean");
		workspace(ws, "acme-app", "task=build_release");
		workspace(ws, "acme-app", "task=build_clean");
		for (String dir : new String[] {"acme-app/release", "acme-app/build", "acme-util/release", "acme-util/build"})
			assertFalse(dir, new File(ws, dir).exists());
		assertTrue(new File(ws, "acme-app/meta/module.xml").isFile());
	}

	@Test
	public void eclipseSetupAndUnsetup() throws Exception
	{
		File ws = newWorkspace("eclipse");
		workspace(ws, "acme-app", "confs=debug");
		String project = read(new File(ws, "acme-app/.project"));
		assertTrue(project, project.contains("<nature>org.eclipse.jdt.core.javanature</nature>"));
		String classpath = read(new File(ws, "acme-app/.classpath"));
		assertTrue(classpath, classpath.contains("path=\"src/main/java\""));
		assertTrue(classpath, classpath.contains("path=\"/acme-util\""));
		assertEquals("[\"debug\"]", read(new File(ws, "acme-app/.configuration")).trim());
		assertTrue(new File(ws, "acme-util/.classpath").isFile());

		// eclipse_unsetup must remove all three files that setup wrote.
		workspace(ws, "acme-app", "task=eclipse_unsetup");
		for (String file : new String[] {".project", ".classpath", ".configuration"})
			assertFalse(file, new File(ws, "acme-app/" + file).exists());
	}

	@Test
	public void releaseSourceZipsProjectsAndSeed() throws Exception
	{
		File ws = newWorkspace("release-source");
		// notes.txt sits under docs/acme-app, a folder with the same name as the project.
		File notes = new File(ws, "acme-app/docs/acme-app/notes.txt");
		Files.createDirectories(notes.getParentFile().toPath());
		Files.write(notes.toPath(), "notes".getBytes(StandardCharsets.UTF_8));
		workspace(ws, "acme-app", "task=release_source");
		List<String> zip = entries(new File(ws, "acme-app/release/acme-app-source.zip"));
		// Entries are rooted at the project name and hold the seed files, the project's meta and
		// the sources of its dependency acme-util.
		for (String entry : new String[] {"acme-app/_dorriria/seed/version", "acme-app/_dorriria/seed/build.xml",
				"acme-app/acme-app/meta/module.xml", "acme-app/acme-util/src/main/java/com/acme/util/Greeting.java"})
			assertTrue(entry + " in " + zip, zip.contains(entry));
		assertFalse(new File(ws, "acme-app/release/acme-app").exists());
		// a folder named like the project is left out of the copy, never deleted from the project
		assertTrue(notes.isFile());
		assertFalse(zip.toString(), zip.contains("acme-app/acme-app/docs/acme-app/notes.txt"));
	}

	@Test
	public void purgeLibraryDeletesOnlyUnusedEntries() throws Exception
	{
		File ws = newWorkspace("purge");
		// A library entry that no project uses, acme-old 1.0, holding only an empty meta
		// directory.
		File unused = new File(ws, "_dorriria/library/release/acme-old/1.0/meta");
		Files.createDirectories(unused.toPath());
		// With purge-library=true the run must delete acme-old but keep acme-javac, which the
		// build uses, and the library's _meta/_version file.
		workspace(ws, "acme-app", "task=build_release", "purge-library=true");
		assertFalse(new File(ws, "_dorriria/library/release/acme-old").exists());
		assertTrue(new File(ws, "_dorriria/library/release/acme-javac/1.0/meta/build-plugin.xml").isFile());
		assertTrue(new File(ws, "_dorriria/library/_meta/_version").isFile());
	}
}
