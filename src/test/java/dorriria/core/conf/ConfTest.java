/*
 * Tests the three entry points of Parser: parseConfExpr builds an expression that is evaluated
 * against a ConfMap, parseConfMap builds the map of configuration keys with optional values, and
 * parseConfMapping builds a mapping that turns one ConfMap into another. The eval helper chains
 * the first two, so each check reads as an expression plus a configuration. Errors are
 * ConfExprException, and their messages name the expected and the found token.
 */
package dorriria.core.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

/**
 * Configuration expressions (conf= of properties, cond= of <if>), maps (confs=) and mappings
 * (conf-mapping=), as Parser reads them.
 */
public class ConfTest
{
	/**
	 * Parses both strings on every call; a null expression is accepted and holds for every
	 * configuration.
	 */
	static boolean eval(String expr, String confs) throws ConfExprException
	{
		return Parser.parseConfExpr(expr).evaluate(Parser.parseConfMap(confs));
	}

	@Test
	public void expressionsBindNotThenOrThenAnd() throws Exception
	{
		// "a,b|c" is a AND (b OR c)
		assertTrue(eval("a,b|c", "a,c"));
		// With only "c", a is missing, so the AND fails even though b|c holds.
		assertFalse(eval("a,b|c", "c"));
		// "!a,b" is (NOT a) AND b
		assertTrue(eval("!a,b", "b"));
		assertFalse(eval("!a,b", "a,b"));
		assertTrue(eval("(a,b)|c", "c"));
		// "b" makes a|b true, so its negation is false.
		assertFalse(eval("!(a|b)", "b"));
		// no condition, an empty one and [any] hold for every configuration
		assertTrue(eval(null, ""));
		assertTrue(eval("", ""));
		assertTrue(eval("[any]", ""));
		// a key matches whatever its value
		assertTrue(eval("os", "os=linux"));
	}

	@Test
	public void mapsKeepKeysSortedWithValues() throws Exception
	{
		ConfMap map = Parser.parseConfMap("os=linux, debug");
		assertEquals("linux", map.asMap().get("os"));
		assertTrue(map.asMap().containsKey("debug"));
		// Keys come out sorted, so "debug" precedes "os" even though the input listed os first;
		// entries are joined by '-' and a value follows its key after '='.
		assertEquals("debug-os=linux", map.asDirectoryName());
		assertEquals("-debug-os=linux", map.asFileTrailingPart());
		// The empty map names its directory "_default" and adds nothing to a file name.
		assertEquals("_default", ConfMap.EMPTY.asDirectoryName());
		assertEquals("", ConfMap.EMPTY.asFileTrailingPart());
		assertTrue(Parser.parseConfMap(null).isEmpty());
		// Used as a condition, the map holds for "debug,os,x", which has both of its keys, and
		// fails for "debug" alone, which lacks os.
		assertTrue(map.evaluate(Parser.parseConfMap("debug,os,x")));
		assertFalse(map.evaluate(Parser.parseConfMap("debug")));
		// .configuration keeps the keys
		assertEquals(Parser.parseConfMap("a,b"), ConfMap.fromJson(Parser.parseConfMap("b,a").asJson()));
		try {
			ConfMap.fromJson("[a");
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Could not parse JSON"));
		}
	}

	@Test
	public void mappingsJoinTheTargetsOfMatchingItems() throws Exception
	{
		ConfMapping mapping = Parser.parseConfMapping("debug->dbg,trace;!debug->rel;x");
		// Items are split by ';' and each "cond->targets" item adds its targets when its condition
		// holds; "debug" matches only the first item, giving dbg,trace, and "x" matches !debug,
		// giving rel.
		assertEquals(Parser.parseConfMap("dbg,trace"), mapping.evaluate(Parser.parseConfMap("debug")));
		assertEquals(Parser.parseConfMap("rel"), mapping.evaluate(Parser.parseConfMap("x")));
		// Items with an empty condition always match, so both targets are joined.
		assertEquals(Parser.parseConfMap("a,b"), Parser.parseConfMapping("->a;->b").evaluate(ConfMap.EMPTY));
		// Surrounding spaces are ignored, and "->*" returns the shared IDENTITY instance, which
		// passes keys and values through unchanged.
		ConfMapping identity = Parser.parseConfMapping(" ->* ");
		assertSame(ConfMapping.IDENTITY, identity);
		assertEquals("linux", identity.evaluate(Parser.parseConfMap("os=linux")).asMap().get("os"));
		assertTrue(ConfMapping.EMPTY.evaluate(Parser.parseConfMap("a")).isEmpty());
	}

	/**
	 * Fails with the mapping text as its message if parsing unexpectedly succeeds.
	 */
	static void assertError(String message, String mapping)
	{
		try {
			Parser.parseConfMapping(mapping);
			fail(mapping);
		} catch (ConfExprException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	@Test
	public void errorsTellWhatWasExpectedAndFound() throws Exception
	{
		try {
			// Names separated by a space are not a list, so the parser expects the end after "a".
			Parser.parseConfMap("a b");
			fail();
		} catch (ConfExprException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Expected END, got NAME"));
		}
		try {
			Parser.parseConfExpr("a)");
			fail();
		} catch (ConfExprException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Expected END, got RP"));
		}
		assertError("Expected NAME, got COMMA", "a->b,,c");
		assertError("Empty expression not allowed", "");
		assertError("Unexpected token: COMMA", ",a->b");
		// The lexer reads "-b" as a single token and rejects it.
		assertError("[lexing error] -b is not a valid token", "a-b");
		// "[all]" is not an accepted special, unlike the "[any]" that expressions take.
		assertError("Invalid special '[all]'", "[all]->a");
		assertError("illegal character: '&'", "a&b");
	}
}
