package dorriria.api.plugin;

import java.util.Collection;

/**
 * Properties of a builder or assembler, made by the plugin and filled by the core.
 */
public interface IPropertyMap
{
	public Collection<String> listKeys();

	/**
	 * Values are untyped Objects, so the reader must know the type it stored.
	 */
	public Object get(String key);

	public void put(String key, Object value);
}
