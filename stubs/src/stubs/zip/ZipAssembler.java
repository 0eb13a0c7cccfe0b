/*
 * Stand-in for the zip assembler plug-in of the release repository: zips the files of its inputs
 * (a directory with its contents) into its output directory under the release file name, and
 * returns that file.
 */
package stubs.zip;

import dorriria.api.IAssemblerArgument;
import dorriria.api.IInputMap;
import dorriria.api.plugin.AbstractAssembler;
import dorriria.api.plugin.BuildPluginException;
import dorriria.api.plugin.IPropertyMap;
import stubs.PropertyMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipAssembler extends AbstractAssembler
{
	@Override
	public IPropertyMap newPropertyMap()
	{
		return new PropertyMap();
	}

	@Override
	public Collection<File> assemble(IAssemblerArgument argument) throws BuildPluginException
	{
		File zip = new File(argument.getOutputDirectory(), argument.getReleaseFileName());
		zip.getParentFile().mkdirs();
		IInputMap inputs = argument.getInputMap();
		// a file that several inputs select is zipped once
		Collection<File> files = new LinkedHashSet<File>();
		for (String key : inputs.inputKeys())
			files.addAll(inputs.expectInput(key).getArtifacts());
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (File f : files)
				add(out, f, f.getName());
		} catch (IOException e) {
			throw new BuildPluginException("Unable to write " + zip + ": " + e);
		}
		argument.getLogger().log("Zipped " + zip);
		return Collections.singletonList(zip);
	}

	private static void add(ZipOutputStream out, File f, String name) throws IOException
	{
		if (f.isDirectory()) {
			out.putNextEntry(new ZipEntry(name + "/"));
			out.closeEntry();
			for (String child : f.list())
				add(out, new File(f, child), name + "/" + child);
		} else {
			out.putNextEntry(new ZipEntry(name));
			Files.copy(f.toPath(), out);
			out.closeEntry();
		}
	}
}
