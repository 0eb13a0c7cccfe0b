package dorriria.api.common;

/**
 * Nested dependency scopes: each scope includes its parent, so MAIN &lt; TEST &lt; POKE (the IDE
 * scope). The lower-case name is used in paths such as src/main/java.
 */
public enum Scope
{
	/**
	 * Each parent must be declared above its child, because a constant's argument cannot name a
	 * later constant.
	 */
	MAIN(null), TEST(MAIN), POKE(TEST);

	private final Scope parent;

	private Scope(Scope parent)
	{
		this.parent=parent;
	}

	/**
	 * Null for MAIN.
	 */
	public Scope getParent()
	{
		return parent;
	}

	/**
	 * True when this scope is the given one or wider.
	 */
	public boolean includes(Scope scope)
	{
		// Walks up the parent chain: POKE.includes(MAIN) is true, MAIN.includes(TEST) is false.
		for(Scope s=this;s!=null;s=s.parent){
			if(s==scope){
				return true;
			}
		}
		return false;
	}

	public String getName()
	{
		return name().toLowerCase();
	}

	/**
	 * Null for null or an unknown name.
	 */
	public static Scope get(String name)
	{
		// The match is case sensitive on the lower-case name: get("main") gives MAIN, get("MAIN")
		// gives null.
		for(Scope s:values()){
			if(s.getName().equals(name)){
				return s;
			}
		}
		return null;
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
