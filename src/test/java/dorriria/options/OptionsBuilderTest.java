/*
 * Checks how OptionsBuilder fills the public fields of Options from "key=value" arguments. A bare
 * key sets a boolean, a hyphenated key fills a camel-case field, and a comma list becomes a List
 * of File. The tests also cover which value wins among arguments, merges and defaults, and the
 * problems that check and verify report.
 */
package dorriria.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * How command-line values, option files and defaults fill a runner's options.
 */
public class OptionsBuilderTest
{
	public enum Mode { fast, slow }

	public static class Options
	{
		public String name;
		public int count = 1;
		public boolean flag;
		public Mode mode = Mode.fast;
		public List<File> outDirs;
		@Required
		public String must;
	}

	@Test
	public void setValuesWinOverLaterMergesAndDefaults()
	{
		Options o = new Options();
		OptionsBuilder<Options> b = new OptionsBuilder<Options>(o);
		// "name=a=b" splits at the first '=' only. By the assertions below, the empty "must=" does
		// not count as setting must, so the later merge of "m" replaces the default "d", while
		// count keeps 3 over both 9 and 5.
		b.mergeArgs(new String[] {"count=3", "flag", "name=a=b", "out-dirs=x,y", "mode=slow", "must="});
		b.mergeDefault("count", "9");
		b.merge("count", "5");
		b.mergeDefault("must", "d");
		b.merge("must", "m");
		assertEquals(3, o.count);
		assertTrue(o.flag);
		assertEquals("a=b", o.name);
		assertEquals(Arrays.asList(new File("x"), new File("y")), o.outDirs);
		assertEquals(Mode.slow, o.mode);
		assertEquals("m", o.must);
		assertTrue(b.getSetOptions().containsAll(Arrays.asList("count", "flag", "name", "out-dirs", "mode", "must")));
		assertNull(b.verify());
	}

	@Test
	public void badValuesUnknownKeysAndMissingRequiredFields()
	{
		Options o = new Options();
		OptionsBuilder<Options> b = new OptionsBuilder<Options>(o);
		b.mergeArgs(new String[] {"count=abc", "mode=medium", "colour=red"});
		assertEquals(1, o.count);
		assertEquals(Mode.fast, o.mode);
		assertNotNull(b.verify());
		// Bad values keep the field's default. check lists problems in argument order, then
		// missing required fields, and the second builder shows an unknown key alone does not make
		// verify fail.
		assertEquals(Arrays.asList("For input string: \"abc\"", "Expected one of 'fast,slow' property 'mode'",
				"Invalid configuration property: colour", "Required field 'must' not set"), b.check());

		OptionsBuilder<Options> warned = new OptionsBuilder<Options>(new Options());
		warned.mergeArgs(new String[] {"colour=red", "must=x"});
		assertNull(warned.verify());
	}
}
