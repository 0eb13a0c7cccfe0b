/*
 * Tests BuildTaskSet, the set of BuildTask values that a plan runs. tasksForBuilders adds the
 * builder task that each IDE task needs, getScope picks the dependency scope from the tasks, and
 * with, withoutIDE, replace and combine derive new sets from existing ones.
 */
package dorriria.core.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import dorriria.api.common.Scope;

/**
 * The tasks a plan runs for its builders, and the scope of its dependencies.
 */
public class BuildTaskSetTest
{
	@Test
	public void buildersBuildForSetupAndCleanForUnsetup()
	{
		BuildTaskSet setup = new BuildTaskSet(BuildTask.eclipse_setup);
		BuildTaskSet unsetup = new BuildTaskSet(BuildTask.eclipse_unsetup);
		// Setup adds build_release and unsetup adds build_clean, each listed after the IDE task.
		assertEquals(Arrays.asList(BuildTask.eclipse_setup, BuildTask.build_release), setup.tasksForBuilders().asList());
		assertEquals(Arrays.asList(BuildTask.eclipse_unsetup, BuildTask.build_clean), unsetup.tasksForBuilders().asList());
		// Combining both IDE tasks before calling tasksForBuilders yields both builder tasks.
		BuildTaskSet both = setup.combine(unsetup).tasksForBuilders();
		assertTrue(both.has(BuildTask.build_release));
		assertTrue(both.has(BuildTask.build_clean));
		BuildTaskSet release = new BuildTaskSet(BuildTask.release_source);
		// A set with no IDE task is returned as the same instance.
		assertSame(release, release.tasksForBuilders());
	}

	@Test
	public void ideTasksTakeEveryScope()
	{
		// eclipse_unsetup takes the POKE scope, while a build task and the empty NONE both take
		// MAIN.
		assertEquals(Scope.POKE, new BuildTaskSet(BuildTask.eclipse_unsetup).getScope());
		assertEquals(Scope.MAIN, new BuildTaskSet(BuildTask.build_release).getScope());
		assertEquals(Scope.MAIN, BuildTaskSet.NONE.getScope());
		// withoutIDE drops eclipse_setup and keeps build_release.
		BuildTaskSet build = new BuildTaskSet(BuildTask.eclipse_setup).with(BuildTask.build_release).withoutIDE();
		assertEquals(Arrays.asList(BuildTask.build_release), build.asList());
		assertFalse(build.hasIDE());
		assertEquals(Arrays.asList(BuildTask.build_release),
				new BuildTaskSet(BuildTask.eclipse_setup).replace(BuildTask.eclipse_setup, BuildTask.build_release).asList());
	}
}
