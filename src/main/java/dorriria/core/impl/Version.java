/*
 * Models an element version as either a Tag holding one label or a Revision holding a branch and a
 * revision, both built through the static factories. A null branch or revision is replaced by the
 * DEFAULT_STR marker, which the NoDefault getters turn back into null and withDefault resolves to
 * trunk and head or to a supplied version. The with* methods rebuild versions through newRevision
 * and newTag. toString and fromString convert between a version and text such as
 * "branch_dev-rev_7".
 */
package dorriria.core.impl;

import dorriria.api.common.IVersion;
import dorriria.util.ObjectUtil;

public abstract class Version
    implements IVersion
{
    public static final String DEFAULT_STR = "[default]";

    /**
     * Branch and revision both hold the default marker, so withDefault on this value returns the
     * supplied fallback.
     */
    public final static Version DEFAULT = Version.newRevision( DEFAULT_STR );
    public final static Version TRUNK_HEAD = Version.newRevision( "trunk", "head" );

    public static Version newTag( String tag )
    {
        return new Tag( tag );
    }

    public static Version newRevision( String revision )
    {
        return newRevision( null, revision );
    }

    public static Version newRevision( String branch, String revision )
    {
        // Nulls become DEFAULT_STR, so newRevision("dev", null) stores branch "dev" and revision
        // "[default]".
        if( branch == null )
            branch = DEFAULT_STR;
        if( revision == null )
            revision = DEFAULT_STR;
        return new Revision( branch, revision );
    }

    public abstract boolean isDefaultBranch();

    public abstract String getBranchNoDefault();

    public abstract String getRevisionNoDefault();

    /**
     * Tag equality compares only the label, and a Tag never equals a Revision.
     */
    static class Tag extends Version
    {
        private final String tag;

        private Tag( String tag )
        {
            this.tag = tag;
        }

        @Override
        public boolean isTag() { return true; }
        @Override
        public boolean isWorking() { return false; }
        @Override
        public boolean isHead() { return false; }
        @Override
        public String getBranch() { return null; }
        @Override
        public String getRevision() { return null; }
        @Override
        public String getTag() { return tag; }

        @Override
        public String getBranchNoDefault() { return null; }
        @Override
        public String getRevisionNoDefault() { return null; }

        @Override
        public boolean isDefaultBranch() { return false; }

        @Override
        public int hashCode()
        {
            return ObjectUtil.hashOf( tag );
        }

        @Override
        public boolean equals( Object obj )
        {
            if( ! ( obj instanceof Tag ) )
                return false;
            Tag other = (Tag)obj;
            return ObjectUtil.areEqual( tag, other.tag );
        }

        @Override
        public String toString()
        {
            return tag;
        }
    }


    static class Revision extends Version
    {
        private final String branch;
        private final String revision;

        private Revision( String branch, String revision )
        {
            this.branch = branch;
            this.revision = revision;
        }

        @Override
        public boolean isTag() { return false; }
        @Override
        public boolean isWorking() { return "working".equals( revision ); }
        @Override
        public boolean isHead() { return "head".equals( getRevision() ); }
        /**
         * The "trunk" fallback applies only to a null field; a branch left unset through
         * newRevision reads as DEFAULT_STR, so isTrunk stays false until withDefault replaces it.
         */
        @Override
        public String getBranch() { return branch == null ? "trunk" : branch; }
        @Override
        public String getRevision() { return revision == null ? "head" : revision; }
        @Override
        public String getTag() { return null; }

        /**
         * Maps the marker back to null so that passing the result to newRevision restores the
         * marker.
         */
        @Override
        public String getBranchNoDefault() { return DEFAULT_STR.equals( branch ) ? null : branch; }
        @Override
        public String getRevisionNoDefault() { return DEFAULT_STR.equals( revision ) ? null : revision; }

        @Override
        public boolean isDefaultBranch() { return DEFAULT_STR.equals( branch ); }


        @Override
        public int hashCode()
        {
            return ObjectUtil.hashOf( branch ) +
                   ObjectUtil.hashOf( revision );
        }

        @Override
        public boolean equals( Object obj )
        {
            if( ! ( obj instanceof Revision ) )
                return false;
            Revision other = (Revision)obj;
            // A Revision is never equal to a Tag because of the instanceof check above.
            return ObjectUtil.areEqual( getBranch(), other.getBranch() ) &&
                   ObjectUtil.areEqual( getRevision(), other.getRevision() );
        }

        @Override
        public String toString()
        {
            String r;
            // Trunk revision 12 prints "rev_12" and branch "dev" working prints
            // "branch_dev-working"; any branch other than "trunk", the default marker included,
            // gets the branch_ prefix.
            if( isWorking() )
                r = "working";
            else
                r = "rev_" + getRevision();

            if( ! "trunk".equals( getBranch() ) )
                r = "branch_" + branch + "-" + r;
            return r;
        }

    }

    public Version withBranch( String branch )
    {
        if( branch == getBranch() )
            return this;
        // Keeps the revision; on a Tag getRevisionNoDefault is null, so the result is a Revision
        // on the new branch with the default revision.
        return newRevision( branch, getRevisionNoDefault() );
    }

    public Version withRevision( String revision )
    {
        if( revision == getRevision() )
            return this;
        return newRevision( getBranchNoDefault(), revision );
    }

    public Version withTag( String tag )
    {
        return newTag( tag );
    }


    public Version withDefault( Version defaultVersion )
    {
        // Example: default branch with revision "7" gives trunk revision 7, branch "dev" with the
        // default revision gives dev head, and both default returns defaultVersion itself.
        boolean defaultBranch = DEFAULT_STR.equals( getBranch() );
        boolean defaultRevision = DEFAULT_STR.equals( getRevision() );

        if( defaultBranch && defaultRevision )
            return defaultVersion;

        Version r = this;

        if( defaultBranch )
            r = r.withBranch( "trunk" );
        if( defaultRevision )
            r = r.withRevision( "head" );

        return r;
    }


    public boolean isMoving()
    {
        // True for "head" or "working" revisions; a Tag is never moving.
        return isHead() || isWorking();
    }

    public boolean isTrunk()
    {
        return "trunk".equals( getBranch() );
    }

    public String getTagSuper()
    {
        // Returns the tag up to the first dash, so "2.0-rc1" gives "2.0" and "2.0" is returned
        // unchanged; it needs a Tag, since getTag is null for a Revision.
        String t = getTag();
        int dash = t.indexOf( '-' );
        if( dash == -1 )
            return t;
        return t.substring( 0, dash );
    }

    public boolean hasTagSub()
    {
        return getTag().indexOf( '-' ) != -1;
    }

    public Version withoutTagSub()
    {
        // Builds a new Tag from the part before the dash, so "2.0-rc1" becomes "2.0".
        return withTag( getTagSuper() );
    }

    public static Version fromString( String s, Version v )
    {
        // A null string yields the fallback v instead of being parsed.
        if( s == null )
            return v;
        return fromString( s );
    }

    public static Version fromString( String s )
    {
        String revision = null;
        String branch = null;

        // Reverses Revision.toString: the branch ends at the first dash after "branch_", so
        // "branch_dev-rev_7" yields branch "dev" and leaves "rev_7".
        if( s.startsWith( "branch_" ) )
        {
            s = s.substring( "branch_".length() );
            int dash = s.indexOf( '-' );
            if( dash != -1 )
                branch = s.substring( 0, dash );
            else
                branch = s;
            s = s.substring( branch.length() );
            // skip the separator between branch and revision
            if( s.startsWith( "-" ) )
                s = s.substring( 1 );
        }

        // "rev_" gives the revision after the prefix, while the exact text "working" is kept as
        // the revision.
        if( s.startsWith( "rev_" ) )
        {
            s = s.substring( "rev_".length() );
            revision = s;
        }

        else if( s.equals( "working" ) )
        {
            revision = s;
        }

        // Text matching no pattern becomes a tag, e.g. "2.0"; "branch_dev" alone leaves an empty
        // rest and gives branch "dev" with the default revision marker.
        if( revision == null && branch == null )
            return Version.newTag( s );
        return Version.newRevision( branch, revision );
    }
}
