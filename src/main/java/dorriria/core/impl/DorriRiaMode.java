package dorriria.core.impl;

/**
 * Where an element lives: in the library, or as a project in a workspace.
 */
public enum DorriRiaMode
{
	/**
	 * Lower-case constants, so name() gives the text form directly.
	 */
	library, workspace
}
