/*
 * Maps input names to IInput values for a build plugin. It is filled through put, where a repeated
 * key replaces the earlier input, and read by name or as the only input.
 */
package dorriria.core.impl;

import dorriria.api.IInput;
import dorriria.api.IInputMap;
import dorriria.api.plugin.BuildPluginProblem;
import dorriria.util.StringUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class InputMap
implements IInputMap
{
	private final Map<String,IInput> inputs;
	
	public InputMap()
	{
		inputs=new HashMap<>(1);
	}
	@Override
	public IInput getInput(String name)
	{
		return inputs.get(name);
	}
	@Override
	public IInput expectInput(String name)
		throws BuildPluginProblem
	{
		IInput r=getInput(name);
		if(r==null){
			throw new BuildPluginProblem("Expected named input '"+name+"'");
		} else {
			return r;
		}
	}
	/**
	 * More than one input throws BuildPluginProblem; on an empty map the iterator's next throws
	 * NoSuchElementException.
	 */
	@Override
	public IInput expectLoneInput()
		throws BuildPluginProblem
	{
		if(inputs.size()>1){
			throw new BuildPluginProblem("Expected single input, got several inputs: "+StringUtil.join(",",inputs.keySet()));
		}
		return inputs.values().iterator().next();
	}
	@Override
	public Collection<String> inputKeys()
	{
		return inputs.keySet();
	}

	public void put(String key,IInput value)
	{
		inputs.put(key,value);
	}

}
