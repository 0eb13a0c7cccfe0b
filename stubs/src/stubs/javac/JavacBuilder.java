/*
 * Stand-in for the Java builder plug-in of the release repository (input "java", output
 * "java_classes.jar"). On a build it compiles the module's Java sources with the JDK's compiler
 * against the java_classes.jar files of its dependencies and writes the jar as the output
 * artifact; a compile error fails with the compiler's messages. Its Eclipse nature adds the Java
 * nature and builder to .project and writes .classpath.
 */
package stubs.javac;

import dorriria.api.IBuilderArgument;
import dorriria.api.IGenConfArgument;
import dorriria.api.IModuleWorkspaceProject;
import dorriria.api.common.IElementKey;
import dorriria.api.common.Scope;
import dorriria.api.plugin.AbstractBuilder;
import dorriria.api.plugin.BuildPluginException;
import dorriria.api.plugin.BuildPluginProblem;
import dorriria.api.plugin.IEclipseNature;
import dorriria.api.plugin.IPropertyMap;
import stubs.PropertyMap;

import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

public class JavacBuilder extends AbstractBuilder
{
	private static final String SOURCES = "java";
	private static final String CLASSES = "java_classes.jar";

	@Override
	public IPropertyMap newPropertyMap()
	{
		return new PropertyMap();
	}

	@Override
	public void build(IBuilderArgument argument) throws BuildPluginException
	{
		// During IDE setup the IDE compiles.
		if (!argument.isBuild())
			return;
		List<File> sources = new ArrayList<File>();
		for (File dir : argument.getInputDirs(SOURCES))
			collectSources(dir, sources);
		StringBuilder classpath = new StringBuilder();
		for (File jar : argument.getModuleBuildProject().getBuildArtifactDependencies(CLASSES))
			classpath.append(classpath.length() == 0 ? "" : File.pathSeparator).append(jar.getPath());

		File jar = argument.getOutputArtifact(CLASSES, true);
		Path classes = null;
		try {
			classes = Files.createTempDirectory("javac");
			if (!sources.isEmpty())
				compile(sources, classpath.toString(), classes.toFile());
			jar.getParentFile().mkdirs();
			writeJar(classes, jar);
			argument.getLogger().log("Compiled " + sources.size() + " source files into " + jar);
		} catch (IOException e) {
			throw new BuildPluginException("Unable to write " + jar + ": " + e);
		} finally {
			if (classes != null)
				deleteTree(classes);
		}
	}

	private static void collectSources(File dir, List<File> sources)
	{
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			if (f.isDirectory())
				collectSources(f, sources);
			else if (f.getName().endsWith(".java"))
				sources.add(f);
		}
	}

	private static void compile(List<File> sources, String classpath, File classes) throws BuildPluginException, IOException
	{
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		if (compiler == null)
			throw new BuildPluginProblem("No Java compiler: run DorriRia with a JDK");
		StringWriter messages = new StringWriter();
		try (StandardJavaFileManager files = compiler.getStandardFileManager(null, null, null)) {
			List<String> options = Arrays.asList("-d", classes.getPath(), "-classpath", classpath);
			if (!compiler.getTask(messages, files, null, options, null, files.getJavaFileObjectsFromFiles(sources)).call())
				throw new BuildPluginProblem("Compile failed:\n" + messages);
		}
	}

	private static void writeJar(Path classes, File jar) throws IOException
	{
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)); Stream<Path> paths = Files.walk(classes)) {
			for (Path p : (Iterable<Path>) paths.sorted()::iterator) {
				if (p.equals(classes))
					continue;
				String name = classes.relativize(p).toString().replace(File.separatorChar, '/');
				if (Files.isDirectory(p)) {
					out.putNextEntry(new JarEntry(name + "/"));
				} else {
					out.putNextEntry(new JarEntry(name));
					Files.copy(p, out);
				}
				out.closeEntry();
			}
		}
	}

	private static void deleteTree(Path root)
	{
		try (Stream<Path> paths = Files.walk(root)) {
			paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		} catch (IOException e) {
			// a left-over temporary directory does no harm
		}
	}

	@Override
	public IEclipseNature getEclipseNature()
	{
		return new IEclipseNature() {
			public void generateEclipseProjectSettings(IGenConfArgument argument) throws BuildPluginException
			{
				IModuleWorkspaceProject project = argument.getModuleWorkspaceProject();
				project.asEclipseProject().addNature("org.eclipse.jdt.core.javanature");
				project.asEclipseProject().addBuildCommand("org.eclipse.jdt.core.javabuilder");
				try {
					project.writeProjectFile(".classpath", classpath(project));
				} catch (IOException e) {
					throw new BuildPluginException("Unable to write .classpath: " + e);
				}
			}
		};
	}

	/**
	 * Source folders of every scope, then the workspace projects and the jars of the
	 * dependencies.
	 */
	private static String classpath(IModuleWorkspaceProject project)
	{
		Collection<String> entries = new LinkedHashSet<String>();
		for (Scope scope : Scope.values()) {
			// the project directory is the gen directory less its project relative path
			File dir = project.getGenDirectory(scope, SOURCES);
			for (String segment : project.getArtifactPath("gen", scope, SOURCES).split("/"))
				dir = dir.getParentFile();
			String path = project.getArtifactPath("src", scope, SOURCES);
			if (new File(dir, path).isDirectory())
				entries.add("<classpathentry kind=\"src\" path=\"" + path + "\"/>");
		}
		for (Scope scope : Scope.values()) {
			for (IModuleWorkspaceProject p : project.getIDESetupProjectDependencies(scope, null)) {
				IElementKey key = p.getKey();
				entries.add("<classpathentry combineaccessrules=\"false\" kind=\"src\" path=\"/" + key.getOrg() + "-" + key.getName() + "\"/>");
			}
			for (File jar : project.getIDESetupArtifactDependencies(scope, null, CLASSES))
				entries.add("<classpathentry kind=\"lib\" path=\"" + jar.getPath() + "\"/>");
		}
		StringBuilder r = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<classpath>\n");
		for (String e : entries)
			r.append("\t").append(e).append("\n");
		r.append("\t<classpathentry kind=\"con\" path=\"org.eclipse.jdt.launching.JRE_CONTAINER\"/>\n");
		r.append("\t<classpathentry kind=\"output\" path=\"bin\"/>\n");
		return r.append("</classpath>\n").toString();
	}
}
