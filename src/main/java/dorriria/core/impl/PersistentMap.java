/*
 * Caches a string-to-string map that is loaded from a JSON file on first access and written back
 * whole on each update.
 */
package dorriria.core.impl;

import dorriria.util.JSONUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Persistent string map stored as a JSON file.
 */
public class PersistentMap
{
    final File file;
    protected Map<String,String> map;

    public PersistentMap( File file )
    {
        this.file = file;
    }

    public Map<String,String> getMap()
    {
        // The file is read only once; later changes to it on disk are not picked up.
        if( map == null )
            map = read();
        return map;
    }

    public String get( String lookup )
    {
        return getMap().get( lookup );
    }

    public void putAndUpdate( String lookup, String value )
    {
        getMap().put( lookup, value );
        update();
    }

    public void update()
    {
        // Does nothing before the first getMap call, so a map that was never loaded never
        // overwrites the file.
        if( map != null )
            JSONUtil.writeObjectOrError( file, map );
    }

    private Map<String,String> read()
    {
        // A missing file counts as an empty map.
        if( ! file.exists() )
            return new HashMap<>();
        return (Map<String,String>)JSONUtil.readObjectOrError( file );
    }

    public String getFileName()
    {
        return file.getName();
    }
}
