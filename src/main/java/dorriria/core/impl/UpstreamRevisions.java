package dorriria.core.impl;

import dorriria.util.JSONUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * Revisions used during compilation.  In streamy situations
 * the package index may not reflect a dependent revision
 * adequately (eg if it wasn't committed when we update).
 * Both that problem and the generic problem of bringing in
 * the correct revision for that branch (eg shared repo)
 * are handled by this.
 *
 */
public class UpstreamRevisions
extends PersistentMap
{
    /** Since map is global, use this for local additions */
    private Map<String,String> locals = new HashMap<>();

    public UpstreamRevisions( File file )
    {
        super( file );
    }

    public String lookup( KeyE dkey )
    {
        // Example: org "acme", name "tools", branch "dev" gives "acme-tools-dev". Requires a
        // non-null version.
        String lookup = dkey.org + "-" + dkey.name;
        String branch = dkey.version.getBranch();
        if( branch != null )
            lookup = lookup + "-" + branch;
        return lookup;
    }

    /**
     * Get the recorded revision for the element of .dkey.
     * The branch is embedded into the lookup name because more
     * than one branch of an element can be present.
     */
    public String get( KeyE dkey )
    {
        String lookup = lookup( dkey );
        return get( lookup );
    }

    /**
     * Set version of locally built element, which allows testing
     * of builds changes, even if they haven't been set upstream
     */
    public void putLocal( KeyE key )
    {
        // Locals are kept apart from the shared map and are never written by update.
        locals.put( lookup( key ), key.version.getRevision() );
    }


    /**
     * Write a "local" copy of this file into dir, combining the
     * local upstream revisions with the main ones.  Nothing is
     * written when there are no local revisions.
     */
    public void generateWithLocals( File dir )
    {
        File genfile = new File( dir, file.getName() );
        // Entries from the shared map, read if not yet read, are added before the locals, so for
        // the same lookup the local value wins.
        Map merged = new HashMap<>();
        // With no locals, no file is written and any earlier generated file is left as is.
        if( locals.size() > 0 )
        {
            merged.putAll( getMap() );
            merged.putAll( locals );
            JSONUtil.writeObjectOrError( genfile, merged );
        }
    }

}
