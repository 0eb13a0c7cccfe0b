/*
 * Holds a set of Task values that is never changed after construction: operations that add or
 * remove tasks clone the underlying EnumSet and return a new TaskSet, or return this one when
 * nothing would change. Callers can test membership, merge sets, strip the IDE tasks and expand
 * IDE tasks into the build tasks they imply.
 */
package dorriria.core.impl;

import dorriria.api.common.Scope;
import dorriria.util.StringUtil;

import java.util.EnumSet;
import java.util.Iterator;

public class TaskSet
		implements Iterable<Task> {

	/**
	 * Shared empty set; since no method alters an existing TaskSet, callers can reuse this
	 * instance.
	 */
	public static TaskSet NONE = new TaskSet(EnumSet.noneOf(Task.class));

	private final EnumSet<Task> tasks;

	public TaskSet(Task task) {
		this(EnumSet.of(task));
	}

	private TaskSet(EnumSet<Task> tasks) {
		this.tasks = tasks;
	}

	public boolean has(Task t) {
		return tasks.contains(t);
	}

	public boolean includes(TaskSet ts) {
		return tasks.containsAll(ts.tasks);
	}

	public TaskSet combine(TaskSet ts) {
		EnumSet<Task> copy = tasks.clone();
		copy.addAll(ts.tasks);
		return new TaskSet(copy);
	}

	/**
	 * If from is absent the same instance comes back; for example, {eclipse_setup} with
	 * replace(eclipse_setup, build_release) yields {build_release}.
	 */
	public TaskSet replace(Task from, Task to) {
		TaskSet r = this;
		if (this.has(from))
			r = this.without(from).with(to);
		return r;
	}

	public TaskSet with(Task task) {
		EnumSet<Task> copy = tasks.clone();
		copy.add(task);
		return new TaskSet(copy);
	}

	public TaskSet without(Task task) {
		if (!has(task))
			return this;
		EnumSet<Task> copy = tasks.clone();
		copy.remove(task);
		return new TaskSet(copy);
	}

	public boolean hasIDE() {
		return has(Task.eclipse_setup) || has(Task.eclipse_unsetup);
	}

	public TaskSet withoutIDE() {
		TaskSet r = this;
		r = r.without(Task.eclipse_setup);
		r = r.without(Task.eclipse_unsetup);
		return r;
	}

	// IDE setup implies a release build, IDE unsetup implies a clean build
	public TaskSet tasksForBuilders() {
		TaskSet r = this;
		if (has(Task.eclipse_setup))
			r = r.with(Task.build_release);
		if (has(Task.eclipse_unsetup))
			r = r.with(Task.build_clean);
		return r;
	}

	/**
	 * Any IDE task makes the whole set POKE, so {eclipse_setup, build_release} is POKE even though
	 * build_release alone is MAIN.
	 */
	public Scope getScope() {
		if (has(Task.eclipse_setup) || has(Task.eclipse_unsetup))
			return Scope.POKE;
		else
			return Scope.MAIN;
	}

	public boolean isEmpty() {
		return tasks.isEmpty();
	}

	@Override
	public Iterator<Task> iterator() {
		return tasks.iterator();
	}

	@Override
	public String toString() {
		return StringUtil.join(",", tasks);
	}

}
