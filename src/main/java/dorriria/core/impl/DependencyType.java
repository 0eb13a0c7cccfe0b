/*
 * Defines ordered dependency kinds as shared instances, chosen from a Scope or from a builder's
 * ElementType, and compared by the order each received when it was created.
 */
package dorriria.core.impl;

import dorriria.api.common.ElementType;
import dorriria.api.common.Scope;

public class DependencyType
implements Comparable
{
	public static DependencyType getForScope(Scope scope)
	{
		if(Scope.MAIN==scope){
			return MAIN;
		}else if(Scope.TEST==scope){
			return TEST;
		}else if(Scope.POKE==scope){
			return POKE;
		} else {
			throw new Error();
		}
	}
	public static DependencyType getForBuilder(ElementType type)
	{
		if(ElementType.module==type){
			return BUILDER;
		} else if(ElementType.product==type){
			return ASSEMBLER;
		} else {
			throw new Error();
		}
	}

	/**
	 * Declared before the constants below so it is already 0 when they are initialised; they thus
	 * get orders 0 (MAIN) through 7 (TOP), and each Role made later takes the next number.
	 */
	private static int counter=0;
	public final String name;
	final int order;

	DependencyType(String name,int order)
	{
		this.name=name;
		this.order=order;
	}
	DependencyType(String name)
	{
		this(name,counter++);
	}
	public static final DependencyType MAIN=new DependencyType("MAIN");
	public static final DependencyType TEST=new DependencyType("TEST");
	public static final DependencyType POKE=new DependencyType("POKE");
	public static final DependencyType BUILDER=new DependencyType("BUILDER");
	public static final DependencyType ASSEMBLER=new DependencyType("ASSEMBLER");
	public static final DependencyType PRODUCT=new DependencyType("PRODUCT");
	public static final DependencyType CONF=new DependencyType("CONF");
	public static final DependencyType TOP=new DependencyType("TOP");
	public static class Role extends DependencyType
	{
		public Role(String s)
		{
			super("Role: "+s);
		}
	}
	/**
	 * Negative when this type was created earlier, e.g. MAIN against POKE gives 0 - 2 = -2.
	 */
	public int compareTo(Object o)
	{
		return order - ((DependencyType)o).order;
	}
	

}
