/*
 * Checks how a release file name template is filled and edited: a "{-|name}" variable writes its
 * prefix only when its value is non-empty, and a brace left open, with or without a prefix, fails
 * parsing with a DorriRiaException naming the template.
 */
package dorriria.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import dorriria.base.DorriRiaException;
import dorriria.core.conf.Parser;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.Version;

/**
 * Release file names, as the program fills them from a version and a configuration.
 */
public class NameTemplateTest
{
	@Test
	public void emptyVariablesDropTheirPrefix() throws Exception
	{
		NameTemplate t = NameTemplate.parse("dist{confs}{-|version}.zip");
		assertEquals("dist-debug-1.0.zip", t.apply(DorriRiaUtil.newNameTemplateModel(Version.newTag("1.0"), Parser.parseConfMap("debug"))));
		assertEquals("dist-working.zip", t.apply(DorriRiaUtil.newNameTemplateModel(Version.newRevision("trunk", "working"), null)));
		// With every variable empty, the hyphen before the version is dropped as well, leaving
		// "dist.zip".
		assertEquals("dist.zip", t.apply(name -> ""));
		assertTrue(t.hasVar("version"));
		// Removing a variable takes its prefix with it, as the template text below shows.
		t.removeVar("version");
		assertEquals("dist{confs}.zip", t.toString());
	}

	@Test
	public void anUnterminatedVariableIsAConfigurationProblem()
	{
		for (String template : new String[] {"a{b", "a{-|b"}) {
			try {
				NameTemplate.parse(template);
				fail(template);
			} catch (DorriRiaException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("Invalid expression '" + template + "': Unterminated variable: {"));
			}
		}
	}
}
