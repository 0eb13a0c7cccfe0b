/*
 * Holds a set of BuildTask values in an EnumSet and treats it as a value: with, without, combine
 * and replace clone the set and return a new instance, leaving the receiver's set as it was, so
 * shared sets such as NONE can be handed around. Queries answer membership, containment of another
 * set, presence of the IDE tasks and the scope. Iteration, asList and toString all follow the
 * enum's declaration order.
 */
package dorriria.core.impl;

import dorriria.api.common.Scope;
import dorriria.util.StringUtil;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

public class BuildTaskSet
implements Iterable<BuildTask>
{
	public static BuildTaskSet NONE=new BuildTaskSet(EnumSet.noneOf(BuildTask.class));
	
	private final EnumSet<BuildTask> tasks;
	public BuildTaskSet(BuildTask task)
	{
		this(EnumSet.of(task));
	}
	private BuildTaskSet(EnumSet<BuildTask> tasks)
	{
		this.tasks=tasks;
	}
	public boolean has(BuildTask t)
	{
		return tasks.contains(t);
	}
	public boolean includes(BuildTaskSet ts)
	{
		return tasks.containsAll(ts.tasks);
	}	
	public BuildTaskSet combine(BuildTaskSet ts)
	{
		EnumSet<BuildTask> tasks2=tasks.clone();
		tasks2.addAll(ts.tasks);
		return new BuildTaskSet(tasks2);
	}	
	/**
	 * Swaps a for b only when a is present. For example,
	 * {eclipse_setup}.replace(eclipse_setup,build_release) gives {build_release}, while a set
	 * without a comes back unchanged even if b is missing.
	 */
	public BuildTaskSet replace(BuildTask a,BuildTask b)
	{
		BuildTaskSet r=this;
		if(has(a)){
			r=without(a).with(b);
		}
		return r;
	}
	public BuildTaskSet with(BuildTask task)
	{
		EnumSet<BuildTask> tasks2=tasks.clone();
		tasks2.add(task);
		return new BuildTaskSet(tasks2);
	}
	/**
	 * Returns the same instance when the task is absent, so no copy is made.
	 */
	public BuildTaskSet without(BuildTask task)
	{
		if(!has(task)){
			return this;
		}
		EnumSet<BuildTask> tasks2=tasks.clone();
		tasks2.remove(task);
		return new BuildTaskSet(tasks2);
	}

	public boolean hasIDE()
	{
		return has(BuildTask.eclipse_setup)||has(BuildTask.eclipse_unsetup);
	}
	public BuildTaskSet withoutIDE()
	{
		BuildTaskSet r=this;
		r=r.without(BuildTask.eclipse_setup);
		r=r.without(BuildTask.eclipse_unsetup);
		return r;
	}

	/**
	 * The builders run a build task in place of an IDE task: eclipse_setup needs build_release,
	 * eclipse_unsetup build_clean.
	 */
	public BuildTaskSet tasksForBuilders()
	{
		BuildTaskSet r=this;
		if(has(BuildTask.eclipse_setup)){
			r=r.with(BuildTask.build_release);
		}
		if(has(BuildTask.eclipse_unsetup)){
			r=r.with(BuildTask.build_clean);
		}
		return r;
	}

	/**
	 * POKE as soon as an IDE task is present, otherwise MAIN, so the empty set and a set holding
	 * only release_source both give MAIN.
	 */
	public Scope getScope()
	{
		if(has(BuildTask.eclipse_setup)||has(BuildTask.eclipse_unsetup)){
			return Scope.POKE;
		} else {
			return Scope.MAIN;
		}
	}
	
	public boolean isEmpty()
	{
		return tasks.isEmpty();
	}
	public List<BuildTask> asList() {
		return new ArrayList<>(tasks);
	}
	
	@Override
	public Iterator<BuildTask> iterator()
	{
		return tasks.iterator();
	}
	
	public String toString()
	{
		return StringUtil.join(",",tasks);
	}
}
