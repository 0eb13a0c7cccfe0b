package dorriria;

import static dorriria.MainIT.JAR;
import static dorriria.MainIT.read;
import static dorriria.MainIT.run;
import static dorriria.WorkspaceJobsIT.entries;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The release command on a workspace of svn working copies, made as the README says: the example
 * projects imported into a repository made by svnadmin (r2 acme-util, r3 acme-app, r4 acme-dist),
 * tagged 1.0 at r5, then r6 the module acme-tool with a machine dependency.
 */
public class ReleaseJobsIT
{
	/**
	 * Made once in makeRepository and shared by all tests; each test writes to its own out-*
	 * directory.
	 */
	static File ws;
	static String repo;

	static void exec(File dir, String... command) throws Exception
	{
		// inheritIO shows the output of svn and cp in the test log; a non-zero exit fails with the
		// command in the message.
		Process p = new ProcessBuilder(command).directory(dir).inheritIO().start();
		assertEquals(Arrays.toString(command), 0, p.waitFor());
	}

	static void write(File f, String text) throws Exception
	{
		Files.createDirectories(f.getParentFile().toPath());
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@BeforeClass
	public static void makeRepository() throws Exception
	{
		WorkspaceJobsIT.startServer();
		File example = WorkspaceJobsIT.newWorkspace("release-example");
		File root = new File(JAR.getParentFile(), "it/release");
		// Deleted first, so svnadmin create finds no old repository and revisions start again.
		WorkspaceJobsIT.delete(root.toPath());
		Files.createDirectories(root.toPath());
		exec(root, "svnadmin", "create", "repo");
		repo = "file://" + new File(root, "repo").getAbsolutePath();
		// This is r1, so the imports below become r2 acme-util, r3 acme-app and r4 acme-dist.
		exec(root, "svn", "-q", "mkdir", "-m", "layout", repo + "/trunk", repo + "/branches", repo + "/tags");
		// The order fixes the revision numbers that the tests expect in paths such as trunk/3.
		for (String p : new String[] {"acme-util", "acme-app", "acme-dist"})
			exec(root, "svn", "-q", "import", "-m", "import " + p, new File(example, p).getPath(), repo + "/trunk/" + p);
		// r5: tag 1.0 copies all three projects.
		exec(root, "svn", "-q", "copy", "-m", "tag 1.0", repo + "/trunk", repo + "/tags/1.0");
		File tool = new File(root, "acme-tool");
		// acme-tool depends on acme-ext from the machine source, which no repository holds.
		write(new File(tool, "meta/module.xml"), "<dorriria-module dorriria-version=\"0.8\">\n\t<artifact name=\"java_classes.jar\"/>\n"
				+ "\t<dependencies>\n\t\t<dependency source=\"machine\" org=\"acme\" name=\"ext\"/>\n\t</dependencies>\n</dorriria-module>\n");
		// The build file is taken from acme-app, so acme-tool builds as a Java module too.
		write(new File(tool, "meta/module-build.xml"), read(new File(example, "acme-app/meta/module-build.xml")));
		// Tool uses Greeting, which only compiles when the machine options point ext at a jar
		// holding it.
		write(new File(tool, "src/main/java/com/acme/tool/Tool.java"),
				"package com.acme.tool;\n\npublic class Tool\n{\n\tString text = com.acme.util.Greeting.greet(\"tool\");\n}\n");
		// r6, the head revision of the repository.
		exec(root, "svn", "-q", "import", "-m", "import acme-tool", tool.getPath(), repo + "/trunk/acme-tool");

		ws = Files.createDirectories(new File(root, "ws").toPath()).toFile();
		// Copies the example's home so plugins and settings match; cp and svn must be on the PATH.
		exec(example, "cp", "-r", "_dorriria", new File(ws, "_dorriria").getPath());
		// Trunk checkouts link each workspace project to the repository.
		for (String p : new String[] {"acme-util", "acme-app", "acme-dist", "acme-tool"})
			exec(root, "svn", "-q", "checkout", repo + "/trunk/" + p, new File(ws, p).getPath());
	}

	@AfterClass
	public static void stopServer()
	{
		WorkspaceJobsIT.stopServer();
	}

	static MainIT.Run release(String... args) throws Exception
	{
		// home is relative because run uses ws as the working directory.
		List<String> command = new ArrayList<String>(Arrays.asList("release", "home=_dorriria"));
		command.addAll(Arrays.asList(args));
		return run(ws, command.toArray(new String[0]));
	}

	static String release(File optionsFile, String options) throws Exception
	{
		// The options are wrapped in the root element that the options file needs.
		write(optionsFile, "<dorri-ria-release-options>\n" + options + "</dorri-ria-release-options>\n");
		MainIT.Run r = release("options-file=" + optionsFile);
		// Success is asserted here, so callers only check files and output.
		assertEquals(r.output, 0, r.exit);
		return r.output;
	}

	static File jar(File library, String element, String version, String file)
	{
		// jar(out, "acme-app", "trunk/3", "acme-app-rev_3.jar") is
		// out/acme-app/trunk/3/release/_default/main/java_classes.jar.group/acme-app-rev_3.jar.
		return new File(library, element + "/" + version + "/release/_default/main/java_classes.jar.group/" + file);
	}

	@Test
	public void releaseAtHeadBuildsWithDependenciesIntoOutputLibrary() throws Exception
	{
		File out = new File(ws, "out-head");
		MainIT.Run r = release("org=acme", "name=app", "output-library=" + out);
		assertEquals(r.output, 0, r.exit);
		// Head resolves to r6, but acme-app last changed at r3, hence trunk/3 below; acme-util is
		// at r2.
		assertTrue(r.output, r.output.contains("head -> 6"));
		assertTrue(entries(jar(out, "acme-app", "trunk/3", "acme-app-rev_3.jar")).contains("com/acme/app/App.class"));
		assertTrue(jar(out, "acme-util", "trunk/2", "acme-util-rev_2.jar").isFile());
		assertTrue(new File(out, "acme-app/trunk/3/meta/module.xml").isFile());
		// The release records the revision its dependency acme-util was taken at.
		assertEquals("{\"acme-util-trunk\":\"2\"}", read(new File(out, "acme-app/trunk/3/meta/module.revisions")));
		assertTrue(read(new File(ws, "_dorriria/system/plugins/repo.svn")).contains("\"version\":\"0.8-5\""));
	}

	@Test
	public void releaseAtTag() throws Exception
	{
		File out = new File(ws, "out-tag");
		// A tag gives the version directory 1.0 and a jar name with no revision.
		MainIT.Run r = release("org=acme", "name=util", "tag=1.0", "output-library=" + out);
		assertEquals(r.output, 0, r.exit);
		assertTrue(entries(jar(out, "acme-util", "1.0", "acme-util-1.0.jar")).contains("com/acme/util/Greeting.class"));
	}

	@Test
	public void optionsFileSelectsFromItsRepositoryAndEveryProjectOfAVersion() throws Exception
	{
		File out = new File(ws, "out-options");
		// util is chosen both at branch trunk and through "*" at tag 1.0, so both versions are
		// built.
		release(new File(ws, "options.xml"), "<option name=\"output-library\">" + out + "</option>\n"
				+ "<repository name=\"src\" type=\"svn\" url=\"" + repo + "\" org=\"acme\"/>\n"
				+ "<select source=\"src\">\n<select name=\"util\" branch=\"trunk\"/>\n<select name=\"*\" tag=\"1.0\"/>\n</select>\n");
		assertTrue(jar(out, "acme-util", "trunk/2", "acme-util-rev_2.jar").isFile());
		assertTrue(jar(out, "acme-util", "1.0", "acme-util-1.0.jar").isFile());
		assertTrue(jar(out, "acme-app", "1.0", "acme-app-1.0.jar").isFile());
		// acme-dist is a product, so its zip sits directly under release.
		assertTrue(new File(out, "acme-dist/1.0/release/dist-1.0.zip").isFile());
	}

	@Test
	public void binaryElementFromHttpAndProductToOutputDirectory() throws Exception
	{
		File out = new File(ws, "out-binary");
		File dir = new File(ws, "out-products");
		release(new File(ws, "binary.xml"), "<option name=\"output-library\">" + out + "</option>\n"
				+ "<option name=\"output-directory\">" + dir + "</option>\n"
				+ "<select source=\"public\" org=\"acme\" name=\"javac\" tag=\"1.0\"/>\n<select org=\"acme\" name=\"dist\" tag=\"1.0\"/>\n");
		assertTrue(new File(out, "acme-javac/1.0/release/_default/main/java_classes.jar").isFile());
		assertTrue(new File(out, "acme-javac/1.0/meta/build-plugin.xml").isFile());
		// Only the product's file goes to output-directory; modules such as javac stay in the
		// library.
		assertEquals(Arrays.asList("dist-1.0.zip"), Arrays.asList(dir.list()));
	}

	@Test
	public void sourceReleaseZipsMetaAndSources() throws Exception
	{
		File dir = new File(ws, "out-source");
		// source=true writes a zip of meta and sources in place of a build.
		MainIT.Run r = release("org=acme", "name=util", "tag=1.0", "source=true", "output-directory=" + dir);
		assertEquals(r.output, 0, r.exit);
		List<String> zip = entries(new File(dir, "acme-util-1.0-source.zip"));
		// The zip also holds the build plugin acme-javac, not only acme-util.
		for (String entry : new String[] {"acme-util-1.0/_dorriria/seed/version",
				"acme-util-1.0/_dorriria/library/dorriria/acme-util/1.0/meta/module-build.xml",
				"acme-util-1.0/_dorriria/library/dorriria/acme-util/1.0/project/src/main/java/com/acme/util/Greeting.java",
				"acme-util-1.0/_dorriria/library/dorriria/acme-javac/1.0/meta/build-plugin.xml"})
			assertTrue(entry + " in " + zip, zip.contains(entry));
	}

	@Test
	public void selectingOrResolvingNothingFails() throws Exception
	{
		// No arguments select nothing, which gives exit 1.
		MainIT.Run none = release();
		assertEquals(none.output, 1, none.exit);
		assertTrue(none.output, none.output.contains("No element selected"));

		MainIT.Run unknown = release("org=acme", "name=unknown", "tag=1.0");
		assertEquals(unknown.output, 1, unknown.exit);
		assertTrue(unknown.output, unknown.output.contains("Did not successfully select a single repository"));

		// A workspace with no svn checkouts, so acme-app has no source repository.
		File plain = WorkspaceJobsIT.newWorkspace("release-plain");
		MainIT.Run unlinked = run(plain, "release", "home=_dorriria", "org=acme", "name=app");
		assertEquals(unlinked.output, 1, unlinked.exit);
		assertTrue(unlinked.output, unlinked.output.contains("[workspace]/acme-app is not linked to a source repository"));
	}

	/**
	 * acme-app on branch b1 of its own repository depends on acme-util of repository "other" at
	 * branch [ours]: b1 of other, pinned in the revisions file that the workspace build writes.
	 */
	@Test
	public void oursDependencyIsTakenAtTheBranchOfTheElement() throws Exception
	{
		File home = WorkspaceJobsIT.newWorkspace("ours-example");
		File root = new File(JAR.getParentFile(), "it/ours");
		WorkspaceJobsIT.delete(root.toPath());
		Files.createDirectories(root.toPath());
		String main = "file://" + new File(root, "main").getAbsolutePath();
		String other = "file://" + new File(root, "other").getAbsolutePath();
		// Two repositories: r1 makes trunk and branches in each.
		for (String r : new String[] {main, other}) {
			exec(root, "svnadmin", "create", r.substring("file://".length()));
			exec(root, "svn", "-q", "mkdir", "-m", "layout", r + "/trunk", r + "/branches");
		}
		// other gets r2 for the import and r3 for the b1 copy, so util on b1 is at revision 3.
		exec(root, "svn", "-q", "import", "-m", "import", new File(home, "acme-util").getPath(), other + "/trunk/acme-util");
		exec(root, "svn", "-q", "copy", "-m", "b1", other + "/trunk", other + "/branches/b1");
		File meta = new File(home, "acme-app/meta/module.xml");
		// Replaces the local util dependency with one from repository "other" at branch [ours].
		write(meta, read(meta).replace("<artifact", "<repositories><repository name=\"other\" type=\"svn\" url=\"" + other
				+ "\" org=\"acme\"/></repositories>\n\t<artifact").replace("source=\"local\" name=\"util\"",
				"source=\"other\" name=\"util\" branch=\"[ours]\""));
		exec(root, "svn", "-q", "import", "-m", "import", new File(home, "acme-app").getPath(), main + "/trunk/acme-app");
		// main gets r2 for the import and r3 for the b1 copy.
		exec(root, "svn", "-q", "copy", "-m", "b1", main + "/trunk", main + "/branches/b1");
		File ours = Files.createDirectories(new File(root, "ws").toPath()).toFile();
		exec(home, "cp", "-r", "_dorriria", new File(ours, "_dorriria").getPath());
		// Checking out b1 makes b1 the branch of the element.
		exec(root, "svn", "-q", "checkout", main + "/branches/b1/acme-app", new File(ours, "acme-app").getPath());

		// The build_release task writes meta/module.revisions.
		MainIT.Run build = run(ours, "workspace", "task=build_release", "project-dir=" + new File(ours, "acme-app"));
		assertEquals(build.output, 0, build.exit);
		File revisions = new File(ours, "acme-app/meta/module.revisions");
		// The key is the other repository's URL with "/" escaped as "\/"; the value is its
		// revision 3.
		assertEquals("{\"" + other.replace("/", "\\/") + "\":\"3\"}", read(revisions));
		exec(ours, "svn", "-q", "add", revisions.getPath());
		// Committing the pin makes r4 in main, so acme-app is released at branches/b1/4.
		exec(ours, "svn", "-q", "commit", "-m", "pin", revisions.getPath());
		// a later change of util on b1, which the pinned revision leaves out
		exec(root, "svn", "-q", "mkdir", "-m", "later", other + "/branches/b1/acme-util/later");

		// A relative output-library resolves against home, giving _dorriria/out.
		MainIT.Run r = run(ours, "release", "home=_dorriria", "org=acme", "name=app", "branch=b1", "output-library=out");
		assertEquals(r.output, 0, r.exit);
		File out = new File(ours, "_dorriria/out");
		// util comes out at revision 3, the pinned one, not at the later revision 4 of other.
		assertTrue(jar(out, "acme-util", "branches/b1/3", "acme-util-branch_b1-rev_3.jar").isFile());
		assertTrue(entries(jar(out, "acme-app", "branches/b1/4", "acme-app-branch_b1-rev_4.jar")).contains("com/acme/app/App.class"));
	}

	@Test
	public void machineDependencyComesFromMachineOptions() throws Exception
	{
		File util = new File(ws, "out-machine-util");
		// util 1.0 is built first so its jar exists to serve as acme-ext.
		assertEquals(0, release("org=acme", "name=util", "tag=1.0", "output-library=" + util).exit);
		// The machine options map acme-ext's java_classes.jar to util's jar file.
		write(new File(ws, "_dorriria/machine-options.xml"), "<dorri-ria-machine-options>\n<module org=\"acme\" name=\"ext\">\n"
				+ "<artifact name=\"java_classes.jar\" files=\"" + jar(util, "acme-util", "1.0", "acme-util-1.0.jar") + "\"/>\n"
				+ "</module>\n</dorri-ria-machine-options>\n");
		File out = new File(ws, "out-machine");
		MainIT.Run r = release("org=acme", "name=tool", "output-library=" + out);
		assertEquals(r.output, 0, r.exit);
		// ext is resolved as a machine module with any version.
		assertTrue(r.output, r.output.contains("resolve: module    dorriria/acme-ext-*"));
		assertTrue(entries(jar(out, "acme-tool", "trunk/6", "acme-tool-rev_6.jar")).contains("com/acme/tool/Tool.class"));
		// A machine dependency is not copied into the output library.
		assertFalse(new File(out, "acme-ext").exists());
	}
}
