/*
 * Immutable identifier for an element, built from type, universe, org, name and an optional
 * Version, with factories for working, revision, tagged and unversioned keys. The with* methods
 * return copies that differ in one part, and the branch and revision variants rely on Version's
 * own with* methods. The same parts are turned into display strings and into a library directory
 * layout under universe/org-name/. Equality and hashing use all five fields, and ordering compares
 * the display string.
 */
package dorriria.core.impl;

import dorriria.api.common.ElementType;
import dorriria.api.common.IElementKey;
import dorriria.api.common.IVersion;
import dorriria.base.DorriRiaException;
import dorriria.util.ObjectUtil;
import dorriria.util.StringUtil;

import java.io.File;

/**
 * Key for an element, with optional revision
 */
public class KeyE
    implements IElementKey, Comparable
{
    public final static String UNIVERSE_PROJECT = "project";
    public final static String UNIVERSE_RELEASE = "release";

    /*
     * Creating
     */

    /**
     * Create a working, unpublished, key
     * @throws DorriRiaException
     */
    public static KeyE newWorkingKey( ElementType type, String org_name, String branch )
        throws DorriRiaException
    {
        // Splitting on every dash means exactly one dash is required: "lib1-core" gives org "lib1"
        // and name "core", while "a-b-c" or "abc" fail as a bad request.
        String []parts = org_name.split( "-" );
        if( parts.length != 2 )
            throw DorriRiaException.newBadRequest( "Expected form of dorriria project directories is [org]-[name], got: " + org_name );
        // Working keys are placed in the project universe with revision "working"; Version turns a
        // null branch into its default marker.
        return newRevision( type, UNIVERSE_PROJECT, parts[0], parts[1], branch, "working" );
    }

    /**
     * Create a key with a branch and revision
     * @throws DorriRiaException
     */
    public static KeyE newRevision( ElementType type, String universe, String org, String name, String branch, String revision )
        throws DorriRiaException
    {
        return new KeyE( type, universe, org, name, Version.newRevision( branch, revision ) );
    }

    /**
     * Create a tagged element
     */
    public static KeyE newTagged( ElementType type, String universe, String org, String name, String version )
    {
        return new KeyE( type, universe, org, name, Version.newTag( version ) );
    }

    /**
     * Create a key with no version
     */
    public static KeyE newUnversioned( String universe, String org, String name )
    {
        // Both type and version are null, so methods that read version, such as asLibraryFilePath,
        // withBranch or asWorking(), need a versioned key instead.
        return new KeyE( null, universe, org, name, null );
    }


    public final ElementType type;
    public final String universe;
    public final String org;
    public final String name;
    /** null is equivalent to .version never being set */
    public final Version version; //null for undefined


    public KeyE( ElementType type, String universe, String org, String name, Version version )
    {
        this.type = type;
        this.universe = universe;
        this.org = org;
        this.name = name;
        this.version = version;
    }

    /**
     * Make copy without ElementType
     */
    public KeyE withoutType()
    {
        return new KeyE( null, universe, org, name, version );
    }

    public KeyE withName( String newName )
    {
        return new KeyE( type, universe, org, newName, version );
    }

    public KeyE withOrg( String newOrg )
    {
        return new KeyE( type, universe, newOrg, name, version );
    }

    /**
     * Returns this only when the very same Version object is passed; an equal but distinct object
     * still yields a new key.
     */
    public KeyE withVersion( Version newVersion )
    {
        if( newVersion == version )
            return this;
        return new KeyE( type, universe, org, name, newVersion );
    }

    public KeyE withTag( String tag )
    {
        return withVersion( Version.newTag( tag ));
    }

    public KeyE withBranch( String branch )
    {
        // Requires a non-null version; Version.withBranch keeps the current revision.
        return withVersion( version.withBranch( branch ) );
    }

    public KeyE withRevision( String revision )
    {
        return withVersion( version.withRevision( revision ) );
    }

    public KeyE withType( ElementType newType )
    {
        if( newType == type )
            return this;
        return new KeyE( newType, universe, org, name, version );
    }

    public String getDefaultWorkspaceName()
    {
        return org + "-" + name;
    }

    public KeyE asWorking()
    {
        // Keeps the current type and branch but moves the key to the project universe with
        // revision "working".
        return asWorking( type, version.getBranch() );
    }

    public KeyE asWorking( ElementType type, String branch )
    {
        // Only org and name carry over; the universe and version of this key are dropped.
        return new KeyE( type, UNIVERSE_PROJECT, org, name, Version.newRevision(branch, "working" ) );
    }

    public String fullname()
    {
        return org + "-" + name;
    }

    public String fullnameAndVersion()
    {
        // For org "lib1", name "core" and trunk revision 12 the result is "lib1-core-rev_12"; an
        // unversioned key gives "lib1-core".
        String r = fullname();
        if( version != null )
            r = r + "-" + version;
        return r;
    }

    public String fullnameAndVersionAndUniverse()
    {
        // The universe becomes a leading path part, e.g. "release/lib1-core-rev_12".
        String r = fullnameAndVersion();
        if( universe != null )
            r = universe + "/" + r;
        return r;
    }

    /*
     * Other
     */

    @Override
    public String toString()
    {
        // compareTo sorts keys by this string, so ordering goes by the type text first, then
        // universe, org, name and version text.
        return StringUtil.rpad( 9, type + "" ) + " " + fullnameAndVersionAndUniverse();
    }

    public File getSubDirectoryOfLibrary( File libraryDir )
    {
        // Resolves to libraryDir/universe followed by asLibraryPath, e.g.
        // lib/release/lib1-core/2.0 for a tag "2.0".
        return getSubDirectoryOfUniverse( new File( libraryDir, universe ) );
    }

    public File getSubDirectoryOfUniverse( File universeDir )
    {
        return new File( universeDir, asLibraryPath() );
    }

    /**
     * Get the library path for this element without a trailing slash
     */
    public String asLibraryFilePath()
    {
        // Layout depends on the version kind: tag "2.0" gives "lib1-core/2.0", trunk revision 12
        // gives "lib1-core/trunk/12", and branch "dev" revision 7 gives
        // "lib1-core/branches/dev/7".
        if( version.isTag() ) // tag
        {
            return fullname() + "/" + version.getTag();
        }
        else if( version.isTrunk() )
        {
            // org-name/trunk/revision
            return fullname() + "/trunk/" + version.getRevision();
        }

        else // Branch
        {
            // org-name/branches/branch/revision
            return fullname() + "/branches/" + version.getBranch() + "/" + version.getRevision();
        }
    }

    public String asLibraryPath()
    {
        return asLibraryFilePath() + "/";
    }


    @Override
    public int hashCode()
    {
        // Sums the hashes of the same five fields that equals compares, so equal keys hash alike.
        return ObjectUtil.hashOf( type )  +
               ObjectUtil.hashOf( universe ) +
               ObjectUtil.hashOf( org ) +
               ObjectUtil.hashOf( name ) +
               ObjectUtil.hashOf( version );
    }

    @Override
    public boolean equals( Object obj )
    {
        if( !( obj instanceof KeyE ) )
            return false;
        KeyE other = (KeyE)obj;
        return ObjectUtil.areEqual( type, other.type ) &&
               ObjectUtil.areEqual( universe, other.universe ) &&
               ObjectUtil.areEqual( org, other.org ) &&
               ObjectUtil.areEqual( name, other.name ) &&
               ObjectUtil.areEqual( version, other.version );
    }

    /*
     * IElementKey
     */

    @Override
    public String getOrg()
    {
        return org;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public ElementType getType()
    {
        return type;
    }

    @Override
    public IVersion getVersion()
    {
        return version;
    }

    /*
     * Comparable
     */

    @Override
    public int compareTo( Object o )
    {
        // Throws ClassCastException when the argument is not a KeyE.
        KeyE other = (KeyE)o;
        return toString().compareTo( other.toString() );
    }
}
