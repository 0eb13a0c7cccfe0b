/*
 * Wraps a ConfMap so it can serve as a hash key, with hashing and equality delegated to ObjectUtil
 * on the wrapped map; the string constructor parses its text through DorriRiaUtil.parseConfMap and
 * passes on its DorriRiaException.
 */
package dorriria.core.impl;

import dorriria.base.DorriRiaException;
import dorriria.core.conf.ConfMap;
import dorriria.util.ObjectUtil;

public class ConfKey
{
	public static final ConfKey DEFAULT=new ConfKey(ConfMap.EMPTY);
	public final ConfMap conf;
	public ConfKey(String confs)
		throws DorriRiaException
	{
		this(DorriRiaUtil.parseConfMap(confs));
	}
	public ConfKey(ConfMap conf)
	{
		this.conf=conf;
	}
	@Override
	public int hashCode()
	{
		return ObjectUtil.hashOf(conf);
	}
	@Override
	public boolean equals(Object obj)
	{
		ConfKey b=(ConfKey)obj;
		return ObjectUtil.areEqual(conf,b.conf);
	}
	@Override
	public String toString()
	{
		return ""+conf;
	}
}
