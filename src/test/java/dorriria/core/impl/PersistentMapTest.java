/*
 * Tests the JSON files of the library. PersistentMap loads its file once, on the first get, and
 * rewrites it on putAndUpdate. UpstreamRevisions lays local revisions over a shared
 * module.revisions file and writes the merged copy with generateWithLocals. JSONUtil keeps key
 * order and rejects JSON that is not a map.
 */
package dorriria.core.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import dorriria.api.common.ElementType;
import dorriria.util.IOUtil;
import dorriria.util.JSONUtil;

/**
 * The JSON files of the library (workspace.revisions, branchstart.revisions, module.revisions).
 */
public class PersistentMapTest
{
	@Test
	public void aMapIsReadOnceAndWrittenOnEachUpdate() throws Exception
	{
		File file = new File(Files.createTempDirectory("map").toFile(), "workspace.revisions");
		PersistentMap first = new PersistentMap(file);
		// update before anything was loaded writes nothing, so no file is created.
		first.update();
		assertFalse("nothing loaded, nothing written", file.exists());
		assertNull(first.get("svn://a"));
		first.putAndUpdate("svn://a", "5");
		// A fresh map reads back the value, which shows putAndUpdate wrote the file.
		assertEquals("5", new PersistentMap(file).get("svn://a"));
		PersistentMap second = new PersistentMap(file);
		// This get makes second load the file while it still holds "5"; the later write by first
		// does not reach it, because each map loads only once.
		second.get("x");
		first.putAndUpdate("svn://a", "6");
		assertEquals("5", second.get("svn://a"));
	}

	@Test
	public void generatedRevisionsJoinTheSharedFileWithTheLocalsWinning() throws Exception
	{
		File dir = Files.createTempDirectory("revisions").toFile();
		File shared = new File(dir, "module.revisions");
		Files.write(shared.toPath(), "{\"acme-util-trunk\":\"1\",\"svn://other\":\"5\"}".getBytes(StandardCharsets.UTF_8));
		KeyE util = KeyE.newRevision(ElementType.module, "project", "acme", "util", "trunk", "2");
		// The loop runs with and without reading the shared file first, so generateWithLocals must
		// produce the same merge whether or not the shared file was loaded.
		for (boolean read : new boolean[] {false, true}) {
			UpstreamRevisions revisions = new UpstreamRevisions(shared);
			if (read)
				assertEquals("1", revisions.get(util));
			revisions.putLocal(util);
			File out = Files.createTempDirectory("out").toFile();
			revisions.generateWithLocals(out);
			Map<?, ?> generated = JSONUtil.readMap(IOUtil.fileToString(new File(out, "module.revisions")));
			assertEquals("2", generated.get("acme-util-trunk"));
			assertEquals("5", generated.get("svn://other"));
		}
	}

	@Test
	public void jsonKeepsKeyOrderAndRejectsWhatIsNoMap() throws Exception
	{
		// Keys keep their order in the text, "b" before "a", rather than being sorted.
		assertEquals(Arrays.asList("b", "a"), new ArrayList<Object>(JSONUtil.readMap("{\"b\":1,\"a\":2}").keySet()));
		try {
			JSONUtil.readMap("[1]");
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("expected map"));
		}
		try {
			JSONUtil.readObject("{");
			fail();
		} catch (RuntimeException e) {
			assertEquals("not valid json: {", e.getMessage());
		}
		File array = File.createTempFile("list", ".json");
		Files.write(array.toPath(), "[\"a\"]".getBytes(StandardCharsets.UTF_8));
		try {
			// A file that holds an array instead of a map makes get throw an Error naming the
			// file.
			new PersistentMap(array).get("a");
			fail();
		} catch (Error e) {
			assertEquals("Unable to read: " + array, e.getMessage());
		}
	}
}
