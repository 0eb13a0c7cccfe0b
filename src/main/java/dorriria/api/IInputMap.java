package dorriria.api;

import dorriria.api.plugin.BuildPluginProblem;

import java.util.Collection;

public interface IInputMap
{
	/**
	 * Null if there is no such input.
	 */
	public IInput getInput(String name);

	public IInput expectInput(String name) throws BuildPluginProblem;

	public IInput expectLoneInput() throws BuildPluginProblem;

	/**
	 * The names that getInput and expectInput accept.
	 */
	public Collection<String> inputKeys();
}
