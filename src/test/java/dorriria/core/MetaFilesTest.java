/*
 * Tests how meta files are read: MetaDir.readVersion takes the dorriria-version from the root
 * element of any XML, and Compatability.parseXml binds each MetaType's file to its 0.8 classes in
 * CmnXml, ModXml and PrdXml. The helpers version and parse wrap an inline string as a reader or a
 * UTF-8 byte stream, so each test states its XML directly. The caller casts the parsed root to the
 * class of the chosen type. Problems come back as exceptions whose messages name the missing
 * attribute, the unsupported value or the file that failed.
 */
package dorriria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import dorriria.base.DorriRiaException;
import dorriria.base.MetaType;
import dorriria.compat_0_8.Compatability;
import dorriria.version.DorriRiaVersion;
import dorriria.xml.CmnXml;
import dorriria.xml.ModXml;
import dorriria.xml.PrdXml;

/**
 * The dorriria-version of a meta file and the 0.8 bindings of each meta file type.
 */
public class MetaFilesTest
{
	/**
	 * Wraps the attribute text in a root element with one child, so only the attribute decides the
	 * result; e.g. "dorriria-version=\"0.8\"" becomes <any-root
	 * dorriria-version="0.8"><x/></any-root>.
	 */
	static DorriRiaVersion version(String attribute) throws Exception
	{
		return MetaDir.readVersion(new StringReader("<any-root " + attribute + "><x/></any-root>"));
	}

	@Test
	public void versionIsTheLastKnownOfTheList() throws Exception
	{
		assertEquals(DorriRiaVersion._0_8, version("dorriria-version=\"0.8\""));
		// A comma-separated list is accepted; here both "0.8,0.7" and "0.9,0.8" resolve to 0.8, so
		// the unknown 0.9 is passed over.
		assertEquals(DorriRiaVersion._0_8, version("dorriria-version=\"0.8,0.7\""));
		assertEquals(DorriRiaVersion._0_8, version("dorriria-version=\"0.9,0.8\""));
		// The label "pre-1.0" maps to 0.7.
		assertEquals(DorriRiaVersion._0_7, version("dorriria-version=\"pre-1.0\""));
		try {
			// An attribute named plain "version" does not count as the dorriria-version.
			version("version=\"0.8\"");
			fail();
		} catch (DorriRiaException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("No 'dorriria-version' attribute defined in root element"));
		}
		try {
			// A value that matches no known version is rejected; this catch takes any Exception
			// and checks the exact message, which speaks of a format-version.
			version("dorriria-version=\"2.0\"");
			fail();
		} catch (Exception e) {
			assertEquals("Unsupported format-version attribute defined in root element: 2.0", e.getMessage());
		}
	}

	/**
	 * Encodes the XML as UTF-8 bytes for the stream that parseXml reads; the result is the common
	 * root type, which callers cast.
	 */
	static CmnXml.DorriRiaRoot parse(MetaType type, String xml) throws DorriRiaException
	{
		return new Compatability().parseXml(type, new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), false);
	}

	@Test
	public void eachMetaFileTypeReadsItsElements() throws Exception
	{
		ModXml.DorririaModule module = (ModXml.DorririaModule) parse(MetaType.MODULE, "<dorriria-module dorriria-version=\"0.8\">"
				+ "<artifact name=\"java_classes.jar\"/><dependencies><dependency source=\"local\" name=\"util\" subsumed=\"true\"/>"
				+ "<product role=\"r\" source=\"local\" name=\"dist\"/></dependencies></dorriria-module>");
		assertEquals("java_classes.jar", module.artifacts.get(0).name);
		// The dependency element fills dependencies.list, and subsumed="true" becomes a boolean
		// field.
		assertEquals("util", module.dependencies.list.get(0).name);
		assertTrue(module.dependencies.list.get(0).subsumed);
		assertEquals("r", module.dependencies.products.get(0).role);
		// absent lists are empty
		assertTrue(module.dependencies.checkedIns.isEmpty());

		ModXml.DorririaModuleBuild build = (ModXml.DorririaModuleBuild) parse(MetaType.MODULE_BUILD, "<dorriria-module-build dorriria-version=\"0.8\">"
				+ "<builders><builder source=\"public\" org=\"acme\" name=\"javac\" tag=\"1.0\"/></builders></dorriria-module-build>");
		assertEquals("javac", build.builders.get(0).name);

		ModXml.DorririaBuildPlugin plugin = (ModXml.DorririaBuildPlugin) parse(MetaType.BUILD_PLUGIN, "<dorriria-build-plugin dorriria-version=\"0.8\">"
				+ "<declare-builder class=\"a.B\"><input artifact=\"java\"/><output artifact=\"java_classes.jar\"/></declare-builder></dorriria-build-plugin>");
		// A plugin file with a declare-builder element reports isBuilder.
		assertTrue(plugin.isBuilder());
		// The class attribute binds to the field class_, since class is a reserved word in Java.
		assertEquals("a.B", plugin.declareBuilder.class_);
		assertEquals("java", plugin.declareBuilder.inputs.get(0).artifact);

		PrdXml.DorririaProduct product = (PrdXml.DorririaProduct) parse(MetaType.PRODUCT, "<dorriria-product dorriria-version=\"0.8\">"
				+ "<artifact name=\"dist\" suffix=\".zip\"/></dorriria-product>");
		assertEquals(".zip", product.artifacts.get(0).suffix);

		PrdXml.DorririaProductAssembly assembly = (PrdXml.DorririaProductAssembly) parse(MetaType.PRODUCT_ASSEMBLY,
				"<dorriria-product-assembly dorriria-version=\"0.8\"><target name=\"dist\"><assembler source=\"public\" name=\"zip\">"
				+ "<input name=\"jars\"><module-selection artifact=\"java_classes.jar\"><include source=\"local\" name=\"app\"/></module-selection>"
				+ "<if cond=\"debug\"><then><ref name=\"x\"/></then></if></input></assembler></target></dorriria-product-assembly>");
		// The input is reached through target, then assembler, then inputList, each the first
		// entry of its list.
		PrdXml.Input input = assembly.targets.get(0).assemblers.get(0).inputList.get(0);
		assertEquals("jars", input.name);
		assertEquals("app", input.moduleSelections.get(0).includes.get(0).name);
		assertEquals("debug", input.ifs.get(0).cond);
		// An else_ branch that is absent stays null, unlike absent lists, which are empty.
		assertEquals(null, input.ifs.get(0).else_);
	}

	@Test
	public void aBadFileIsAConfigurationProblemNamingTheFile() throws Exception
	{
		try {
			// An element the module binding does not know makes the parse fail, and the message
			// names module.xml.
			parse(MetaType.MODULE, "<dorriria-module dorriria-version=\"0.8\"><dependencies/><unknown/></dorriria-module>");
			fail();
		} catch (DorriRiaException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Unable to parse module.xml"));
		}
		try {
			// A module file without dependencies is rejected in the same way, so that element is
			// required.
			parse(MetaType.MODULE, "<dorriria-module dorriria-version=\"0.8\"/>");
			fail("<dependencies> is required");
		} catch (DorriRiaException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Unable to parse module.xml"));
		}
	}
}
