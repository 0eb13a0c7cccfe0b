package dorriria.api.common;

public interface IElementKey
{
	public String getOrg();

	public String getName();

	/**
	 * May be null.
	 */
	public ElementType getType();

	/**
	 * May be null.
	 */
	public IVersion getVersion();

	/**
	 * "org-name", followed by "-version" when there is a version.
	 */
	public String fullnameAndVersion();

	/**
	 * Path of the element in a library or release repository, with a trailing slash; needs a
	 * version.
	 */
	public String asLibraryPath();
}
