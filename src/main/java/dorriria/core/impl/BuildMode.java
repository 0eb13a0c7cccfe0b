package dorriria.core.impl;

/**
 * What a project is set up for; the code prefixes its display name.
 */
public enum BuildMode
{
	/**
	 * Each code equals its constant's name.
	 */
	build("build"), eclipse("eclipse");

	public final String code;

	private BuildMode(String code)
	{
		this.code=code;
	}
}
