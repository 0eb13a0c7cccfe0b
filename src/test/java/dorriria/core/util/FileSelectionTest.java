/*
 * Checks the path selection that decides what the library purge keeps, and the directory walk it
 * runs over. The first test asks a selection rooted at /lib which paths are fully or partially
 * selected; the second builds a small tree in a temporary directory and records each walk
 * callback.
 */
package dorriria.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The selection and the walk that the library purge rests on.
 */
public class FileSelectionTest
{
	@Test
	public void selectingAPathSelectsItsContentAndMarksItsAncestors()
	{
		File lib = new File("/lib");
		FileSelection keep = new FileSelection(lib);
		keep.add(new File(lib, "release/acme-a/1.0"));
		// A descendant of an added path is selected, but its parent is not.
		assertTrue(keep.isSelected(new File(lib, "release/acme-a/1.0/meta/module.xml")));
		assertFalse(keep.isSelected(new File(lib, "release/acme-a")));
		assertFalse(keep.isSelected(new File(lib, "release/acme-b/1.0")));
		assertFalse(keep.isSelected(new File("/other")));
		// Ancestors of an added path, up to the root itself, count only as partially selected, and
		// a sibling branch is neither.
		assertTrue(keep.isPartiallySelected(new File(lib, "release/acme-a")));
		assertTrue(keep.isPartiallySelected(lib));
		assertFalse(keep.isPartiallySelected(new File(lib, "release/acme-b")));
		// an ancestor added later covers its other children too
		keep.add(new File(lib, "release"));
		assertTrue(keep.isSelected(new File(lib, "release/acme-b/1.0")));
	}

	@Test
	public void walkVisitsDirectoriesAroundTheirChildrenUnlessDeclined() throws Exception
	{
		File root = Files.createTempDirectory("walk").toFile();
		Files.createDirectories(new File(root, "a/skip").toPath());
		Files.createFile(new File(root, "a/skip/hidden").toPath());
		Files.createFile(new File(root, "a/f").toPath());
		final List<String> events = new ArrayList<String>();
		// The root that does not exist adds no event, and traverse returns what finish gives, here
		// one file.
		int files = FileTraversal.traverse(new FileProcessor<Integer, RuntimeException>() {
			int count;

			public void file(File f) { events.add("file " + f.getName()); count++; }

			// Declining "skip" keeps "file hidden" out of the events, yet the assertion below
			// shows dirAfter still runs for it.
			public boolean dirBefore(File d) { events.add("before " + d.getName()); return !"skip".equals(d.getName()); }

			public void dirAfter(File d) { events.add("after " + d.getName()); }

			public Integer finish() { return count; }
		}, new File(root, "a"), new File(root, "missing"));
		assertEquals(1, files);
		// After sorting, the check compares only which events happened, not their order.
		events.sort(null);
		assertEquals(Arrays.asList("after a", "after skip", "before a", "before skip", "file f"), events);
	}
}
