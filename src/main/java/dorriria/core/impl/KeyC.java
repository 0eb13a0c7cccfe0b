/*
 * Pairs a KeyE with a ConfKey, the one-argument constructor using ConfKey.DEFAULT. Equality
 * requires both parts to be equal, and the hash is the sum of the two parts' hashes.
 */
package dorriria.core.impl;

import dorriria.core.conf.ConfMap;
import dorriria.util.ObjectUtil;

public class KeyC
{
	public final KeyE ekey;
	public final ConfKey subkey;
	public KeyC(KeyE ekey)
	{
		this(ekey,ConfKey.DEFAULT);
	}
	public KeyC(KeyE ekey,ConfMap confMap)
	{
		this(ekey,new ConfKey(confMap));
	}
	public KeyC(KeyE ekey,ConfKey subkey)
	{
		this.ekey=ekey;
		this.subkey=subkey;
	}
	@Override
	public int hashCode()
	{
		return ekey.hashCode()+ObjectUtil.hashOf(subkey);
	}
	@Override
	public boolean equals(Object obj)
	{
		if(!(obj instanceof KeyC)){
			return false;
		}
		KeyC b=(KeyC)obj;
		if(!ekey.equals(b.ekey)){
			return false;
		}
		if(!ObjectUtil.areEqual(subkey,b.subkey)){
			return false;
		}
		return true;
	}	
	@Override
	public String toString()
	{
		return ekey+" <--- "+subkey;
	}

}
