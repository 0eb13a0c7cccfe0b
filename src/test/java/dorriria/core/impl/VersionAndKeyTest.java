/*
 * Tests the string form of Version and the keys built on it. fromString reads what toString
 * writes, and withDefault fills a missing branch or revision. KeyE.getSubDirectoryOfLibrary lays
 * out the library by kind of version, and newWorkingKey splits a workspace directory name into org
 * and name.
 */
package dorriria.core.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Test;

import dorriria.api.common.ElementType;
import dorriria.base.DorriRiaException;

/**
 * Versions as written in keys, settings and library paths.
 */
public class VersionAndKeyTest
{
	@Test
	public void fromStringReadsWhatToStringWrites() throws Exception
	{
		// "branch_dev-rev_42" gives branch "dev" and revision "42", and toString writes the same
		// text back.
		Version branch = Version.fromString("branch_dev-rev_42");
		assertEquals("dev", branch.getBranch());
		assertEquals("42", branch.getRevision());
		assertEquals("branch_dev-rev_42", branch.toString());
		// "rev_7" has no branch, and withDefault supplies "trunk" from TRUNK_HEAD.
		assertEquals(Version.newRevision("trunk", "7"), Version.fromString("rev_7").withDefault(Version.TRUNK_HEAD));
		assertTrue(Version.fromString("working").isWorking());
		// "0.8-5" is read as a tag whose getTagSuper is "0.8".
		Version tag = Version.fromString("0.8-5");
		assertTrue(tag.isTag());
		assertEquals("0.8", tag.getTagSuper());
		// A null string yields the given default, as the same instance.
		assertSame(Version.TRUNK_HEAD, Version.fromString(null, Version.TRUNK_HEAD));
	}

	@Test
	public void withDefaultFillsOnlyWhatIsMissing()
	{
		Version dflt = Version.newTag("1.0");
		// With neither branch nor revision set, the default itself is returned.
		assertSame(dflt, Version.newRevision(null, null).withDefault(dflt));
		// A missing branch becomes "trunk", not the tag of the default.
		assertEquals(Version.newRevision("trunk", "5"), Version.newRevision(null, "5").withDefault(dflt));
		// A missing revision becomes "head", which makes the version moving.
		assertEquals(Version.newRevision("dev", "head"), Version.newRevision("dev", null).withDefault(dflt));
		assertTrue(Version.newRevision("dev", null).withDefault(dflt).isMoving());
	}

	@Test
	public void libraryPathsByKindOfVersion() throws Exception
	{
		File lib = new File("lib");
		// Tagged keys go under kind/org-name/tag, trunk revisions under trunk/revision, and other
		// branches under branches/branch/revision.
		assertEquals(new File("lib/release/acme-util/1.0"),
				KeyE.newTagged(ElementType.module, "release", "acme", "util", "1.0").getSubDirectoryOfLibrary(lib));
		assertEquals(new File("lib/project/acme-util/trunk/5"),
				KeyE.newRevision(ElementType.module, "project", "acme", "util", "trunk", "5").getSubDirectoryOfLibrary(lib));
		assertEquals(new File("lib/project/acme-util/branches/dev/5"),
				KeyE.newRevision(ElementType.module, "project", "acme", "util", "dev", "5").getSubDirectoryOfLibrary(lib));
	}

	@Test
	public void workspaceProjectsAreNamedOrgDashName() throws Exception
	{
		// "acme-util" splits at its dash into org and name, while "acme", with no dash, and
		// "acme-util-x", with two, are both rejected.
		KeyE key = KeyE.newWorkingKey(ElementType.module, "acme-util", "trunk");
		assertEquals("acme", key.org);
		assertEquals("util", key.name);
		assertTrue(key.version.isWorking());
		for (String name : new String[] {"acme", "acme-util-x"}) {
			try {
				KeyE.newWorkingKey(ElementType.module, name, "trunk");
				fail(name);
			} catch (DorriRiaException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("Expected form of dorriria project directories is [org]-[name], got: " + name));
			}
		}
	}
}
