package dorriria.api.common;

/**
 * Either a tag, or a revision on a branch.
 */
public interface IVersion
{
	/**
	 * Decides which getters are set: getTag for a tag, otherwise getBranch and getRevision.
	 */
	public boolean isTag();

	public boolean isWorking();

	public boolean isHead();

	/**
	 * Null for a tag.
	 */
	public String getBranch();

	/**
	 * Null for a tag.
	 */
	public String getRevision();

	/**
	 * Null for a revision.
	 */
	public String getTag();
}
