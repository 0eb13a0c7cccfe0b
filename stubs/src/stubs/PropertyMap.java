/*
 * Part of the stand-in builder and assembler plug-ins (see JavacBuilder, ZipAssembler): the
 * property map that DorriRia fills from the <property> entries of a <builder> or <assembler>.
 */
package stubs;

import dorriria.api.plugin.IPropertyMap;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class PropertyMap implements IPropertyMap
{
	private final Map<String, Object> map = new LinkedHashMap<String, Object>();

	public Collection<String> listKeys()
	{
		return map.keySet();
	}

	public Object get(String key)
	{
		return map.get(key);
	}

	public void put(String key, Object value)
	{
		map.put(key, value);
	}
}
