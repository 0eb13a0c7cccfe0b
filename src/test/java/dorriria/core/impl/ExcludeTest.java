/*
 * Tests Exclude, which is built from Rule patterns and tested against a KeyE by match. The third
 * field of a Rule applies to the tags of tagged keys, the fourth to the branches of revision keys,
 * and null fields constrain nothing. union and intersection combine two excludes, and NONE and ALL
 * make them return one operand or a constant as the same instance.
 */
package dorriria.core.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import dorriria.api.common.ElementType;

/**
 * Exclusion patterns, as plug-in class paths use them to leave out the API modules.
 */
public class ExcludeTest
{
	/**
	 * Builds a tagged module key of kind "release".
	 */
	static KeyE tagged(String org, String name, String tag)
	{
		return KeyE.newTagged(ElementType.module, "release", org, name, tag);
	}

	@Test
	public void patternsMatchWholeNamesWithLiteralDots() throws Exception
	{
		Exclude api = Exclude.newExclude(new Exclude.Rule("dorriria", "api.*", null, null, null));
		// The dot in "api.*" is literal and the pattern must cover the whole name, so "api.core"
		// matches and "apix" does not.
		assertTrue(api.match(tagged("dorriria", "api.core", "0.8.0")));
		assertFalse(api.match(tagged("dorriria", "apix", "0.8.0")));
		// The org must match as well; the right name under "acme" is not enough.
		assertFalse(api.match(tagged("acme", "api.core", "0.8.0")));
		// A leading '!' negates the pattern, so every org except acme matches.
		Exclude notAcme = Exclude.newExclude(new Exclude.Rule("!acme", null, null, null, null));
		assertTrue(notAcme.match(tagged("other", "x", "1")));
		assertFalse(notAcme.match(tagged("acme", "x", "1")));
	}

	@Test
	public void tagPatternsApplyToTagsAndBranchPatternsToRevisions() throws Exception
	{
		// The tag pattern "1.*" accepts 1.0 but not 2.0, and the branch pattern "dev" accepts a
		// revision on dev but not on trunk.
		Exclude rule = Exclude.newExclude(new Exclude.Rule(null, null, "1.*", "dev", null));
		assertTrue(rule.match(tagged("acme", "x", "1.0")));
		assertFalse(rule.match(tagged("acme", "x", "2.0")));
		assertTrue(rule.match(KeyE.newRevision(ElementType.module, "project", "acme", "x", "dev", "5")));
		assertFalse(rule.match(KeyE.newRevision(ElementType.module, "project", "acme", "x", "trunk", "5")));
	}

	@Test
	public void unionMatchesEitherAndNoneOrAllDecide()
	{
		Exclude a = Exclude.newExclude(new Exclude.Rule("a", null, null, null, null));
		Exclude b = Exclude.newExclude(new Exclude.Rule("b", null, null, null, null));
		Exclude ab = Exclude.union(a, b);
		assertTrue(ab.match(tagged("a", "x", "1")));
		assertTrue(ab.match(tagged("b", "x", "1")));
		assertFalse(ab.match(tagged("c", "x", "1")));
		// union with NONE returns the other operand, and union with ALL returns ALL; intersection
		// mirrors this with the roles of ALL and NONE swapped.
		assertSame(a, Exclude.union(Exclude.NONE, a));
		assertSame(Exclude.ALL, Exclude.union(a, Exclude.ALL));
		assertSame(Exclude.NONE, Exclude.intersection(a, Exclude.NONE));
		assertSame(a, Exclude.intersection(Exclude.ALL, a));
		assertFalse(Exclude.NONE.match(tagged("a", "x", "1")));
		assertTrue(Exclude.ALL.match(tagged("a", "x", "1")));
	}
}
