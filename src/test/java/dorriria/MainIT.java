/*
 * Runs the program jar in a separate JVM and checks its exit code, console output and the files it
 * writes. run builds the java command, collects stdout and stderr in one log file under it/ beside
 * the jar, and waits for the process to exit. newWorkspace lays out a minimal module project for
 * the tests to point at.
 */
package dorriria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Starts the program jar as the README does, with assertions on so that the runner checks its
 * plugin API class loader.
 */
public class MainIT
{
	/**
	 * The path comes from the dorriria.jar system property; if the property is missing, new File
	 * gets null and setting up the class fails.
	 */
	static final File JAR = new File(System.getProperty("dorriria.jar"));

	static class Run
	{
		int exit;
		String output;
	}

	static Run run(File dir, String... args) throws IOException, InterruptedException
	{
		List<String> command = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-ea", "-jar", JAR.getPath()));
		command.addAll(Arrays.asList(args));
		// Each run gets its own temporary log file, which is kept after the run, so outputs of
		// different runs never mix.
		File log = File.createTempFile("run", ".log", Files.createDirectories(new File(JAR.getParentFile(), "it").toPath()).toFile());
		// Merging stderr into the log lets assertions see error messages such as the missing-home
		// text; dir becomes the working directory.
		Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(log).start();
		Run r = new Run();
		r.exit = p.waitFor();
		r.output = read(log);
		return r;
	}

	static String read(File f) throws IOException
	{
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * A new workspace below target/ holding one module project acme-demo.
	 */
	static File newWorkspace(String name, boolean withHome) throws IOException
	{
		File ws = new File(JAR.getParentFile(), "it/" + name);
		Files.createDirectories(new File(ws, "acme-demo/meta").toPath());
		if (withHome)
			Files.createDirectories(new File(ws, "_dorriria").toPath());
		// The module declares one java_classes.jar artifact and no dependencies.
		Files.write(new File(ws, "acme-demo/meta/module.xml").toPath(), ("<dorriria-module dorriria-version=\"0.8\">\n"
				+ "  <artifact name=\"java_classes.jar\"/>\n  <dependencies/>\n</dorriria-module>\n").getBytes(StandardCharsets.UTF_8));
		return ws;
	}

	@Test
	public void eachCommandPrintsItsOwnOptions() throws Exception
	{
		Run workspace = run(JAR.getParentFile(), "workspace", "?");
		assertEquals(workspace.output, 0, workspace.exit);
		assertTrue(workspace.output, workspace.output.contains("project-dir=<File>"));
		// The workspace listing must show its own options and leave out output-library, which only
		// the release command lists.
		assertTrue(workspace.output, workspace.output.contains("task=<BuildTask>/eclipse_setup"));
		assertFalse(workspace.output, workspace.output.contains("output-library"));

		Run release = run(JAR.getParentFile(), "release", "?");
		assertEquals(release.output, 0, release.exit);
		assertTrue(release.output, release.output.contains("output-library=<File>"));
		assertFalse(release.output, release.output.contains("project-dir"));
	}

	@Test
	public void eclipseSetupWritesProjectAndReport() throws Exception
	{
		File ws = newWorkspace("setup", true);
		Run r = run(JAR.getParentFile(), "workspace", "project-dir=" + new File(ws, "acme-demo"));
		assertEquals(r.output, 0, r.exit);
		String project = read(new File(ws, "acme-demo/.project"));
		assertTrue(project, project.contains("<name>acme-demo</name>"));
		// The report is written under the _dorriria home that newWorkspace created.
		assertTrue(new File(ws, "_dorriria/report/style.css").isFile());
		assertTrue(new File(ws, "_dorriria/report/acme-demo/trunk/working.html").isFile());
	}

	@Test
	public void missingHomeFails() throws Exception
	{
		File ws = newWorkspace("nohome", false);
		Run r = run(JAR.getParentFile(), "workspace", "project-dir=" + new File(ws, "acme-demo"));
		// Without _dorriria the run must fail before it writes the Eclipse project file.
		assertNotEquals(0, r.exit);
		assertTrue(r.output, r.output.contains("_dorriria directory does not exist"));
		assertFalse(new File(ws, "acme-demo/.project").exists());
	}
}
