/*
 * Gives a repository a name within a DorriRiaContext and holds that name's default org and default
 * version, and optionally makes the org mandatory. The subclasses differ only in how getRepo
 * obtains the RepositoryInstance: LocalRef and NamedRef hold it directly, DerivedRef forwards to a
 * prototype reference, and LazyRef runs a locator on first use. Every repository query in the base
 * class goes through getRepo. When the context is a DorriRiaContextOfXml, an XmlContextRefTrait is
 * attached. The trait keeps the upstream revision pinned for the reference in the context's
 * UPSTREAM_REVISIONS, where it can read it, update it to the head revision or set it to the
 * workspace marker.
 */
package dorriria.core;

import dorriria.base.DorriRiaException;
import dorriria.core.impl.KeyE;
import dorriria.core.impl.Version;
import dorriria.util.Callable;

public abstract class RepositoryRef {
	/**
	 * Marker stored in place of a revision. It means "follow the workspace head" rather than a
	 * fixed revision. expectFixedRevision rejects it; getUpdatedFixedRevision resolves it to the
	 * current head.
	 */
	private static final String WORKSPACE = "workspace";
    public final DorriRiaContext context;
    public final String        name;
    /**
     * Null unless the context is a DorriRiaContextOfXml, so callers must check before using it.
     */
    public final XmlContextRefTrait xmlContextTrait;
    private String             defaultOrg;
    private Version            defaultVersion;
    /**
     * Only setMandatoryOrg sets this, and nothing here clears it. Once true, expectOrg rejects any
     * explicit org that differs from the default org.
     */
    private boolean            defaultOrgIsMandatory = false;
    
    public RepositoryRef( DorriRiaContext context, String name) {
        this.context = context;
        this.name = name;
        if ( context instanceof DorriRiaContextOfXml) {
            this.xmlContextTrait = new XmlContextRefTrait( this, (DorriRiaContextOfXml)context);
        } else {
            this.xmlContextTrait = null;
        }
    }

    /**
     * isSource, hasRepo, getUniverse and expectSourceRepo all call this on each use, so for a
     * LazyRef the first such call triggers the locator.
     */
    public abstract RepositoryInstance getRepo() throws DorriRiaException;

    public abstract boolean isLocal();
    
    public boolean isSource() throws DorriRiaException {
        return getRepo().isSource();
    }

    public boolean hasRepo() throws DorriRiaException {
        return getRepo().hasRepo();
    }

    /**
     * Unlike expectOrg, this takes no caller value and ignores the mandatory flag. It returns the
     * default org or fails with a configuration problem.
     */
    public String expectDefaultOrg() throws DorriRiaException {
        String r = getDefaultOrg();
        if (r == null) {
            throw DorriRiaException.newConfProblem("\"org\" must be specified for repository: " + name);
        }
        return r;
    }

    /**
     * The flag is set before the value, and a later setDefaultOrg call changes the required org
     * while the flag stays set.
     */
    public void setMandatoryOrg( String mandatoryOrg) {
        defaultOrgIsMandatory = true;
        setDefaultOrg( mandatoryOrg);
    }

    public String getDefaultOrg() {
        return defaultOrg;
    }
    
    public void setDefaultOrg( String defaultOrg) {
        this.defaultOrg = defaultOrg;
    }

    /**
     * The org and name arguments are ignored here: one default applies to everything. DerivedRef
     * passes them on to its prototype.
     */
    public Version getDefaultVersion( String org, String name) {
    	return defaultVersion;
    }
    
    public void setDefaultVersion( Version v) {
    	this.defaultVersion = v;
    }
    
    /**
     * Example with mandatory default "core": expectOrg(null) returns "core", expectOrg("core")
     * returns "core", and expectOrg("other") throws. Without the mandatory flag, any non-null org
     * is returned unchanged. A null org with no default throws.
     */
    public String expectOrg(String org) throws DorriRiaException {
        if (org == null) {
            String r = getDefaultOrg();
            if (r == null) {
                throw DorriRiaException.newConfProblem("'org' must be specified for repository: " + name);
            }
            return r;
        } else {
            if (defaultOrgIsMandatory && !getDefaultOrg().equals( org)) {
                throw DorriRiaException.newConfProblem("'org' must be '" + getDefaultOrg() + "' for repository: " + name);
            }
        }
        return org;
    }

    /** the 'universe' of which the repository is part.
     */
    public String getUniverse() throws DorriRiaException {
        return getRepo().getUniverse();
    }

    public RepositoryInstance.Source expectSourceRepo() throws DorriRiaException {
        return getRepo().asSource();
    }

    @Override
    public String toString() {
    	return context + "--" + name;
    }
    
    /**
     * Always named "local" and reports isLocal true. XmlContextRefTrait takes a separate path for
     * local references.
     */
    public static class LocalRef extends RepositoryRef {
        final RepositoryInstance repo;
        public LocalRef( DorriRiaContext context, RepositoryInstance repo) {
            super( context, "local");
            this.repo = repo;
        }
        
        @Override
        public boolean isLocal() {
            return true;
        }
        
        @Override
        public RepositoryInstance getRepo() throws DorriRiaException {
            return repo;
        }
    }
    
    /**
     * The constructor is package-private, so instances are made only within dorriria.core. LazyRef
     * extends this class with a null repo.
     */
    public static class NamedRef extends RepositoryRef {
        final String           name;
        final RepositoryInstance repo;
        NamedRef( DorriRiaContext context, String name, RepositoryInstance repo) {
            super( context, name);
            this.name = name;
            this.repo = repo;
        }
        
        @Override
        public RepositoryInstance getRepo() throws DorriRiaException {
            return repo;
        }

        @Override
        public boolean isLocal() {
            return false;
        }
        
        @Override
        public String toString() {
        	return context + "--" + name;
        }
    }
    
    /**
     * Repository and locality always come from the prototype. Default org and version come from
     * this reference's own settings first and from the prototype only when those are null. A
     * prototype that is itself a DerivedRef chains the lookup further.
     */
    public static class DerivedRef extends RepositoryRef {
        final RepositoryRef prototype;

        DerivedRef(RepositoryRef prototype, DorriRiaContext context, String name) {
            super( context, name);
            this.prototype = prototype;
        }
        
        @Override
        public boolean isLocal() {
            return prototype.isLocal();
        }
        
        @Override
        public RepositoryInstance getRepo() throws DorriRiaException {
            return prototype.getRepo();
        }

        @Override
        public String getDefaultOrg() {
            String r = super.getDefaultOrg();
            if ( r == null) {
                return prototype.getDefaultOrg();
            }
            return r;
        }

        @Override
        public Version getDefaultVersion( String org, String name) {
        	Version r = super.getDefaultVersion( org, name);
        	if ( r == null) {
        		return prototype.getDefaultVersion( org, name);
        	}
        	return r;
        }
    }

    /**
     * Passes null as the inherited repo and keeps the located instance in its own field. The
     * locator runs until it returns non-null. If it throws, the exception propagates and the next
     * call tries again.
     */
    public static class LazyRef extends NamedRef {
        final Callable<RepositoryInstance,DorriRiaException> locator; 
        final String universe;
        private RepositoryInstance repo;

        LazyRef(DorriRiaContext context, String name, String universe, Callable<RepositoryInstance,DorriRiaException> locator) {
            super( context, name, null);
            this.universe = universe;
            this.locator = locator;
        }
        
        @Override
        public RepositoryInstance getRepo() throws DorriRiaException {
            if (repo == null) {
                repo = locator.run();
            }
            return repo;
        }
        
        @Override
        public String getUniverse() throws DorriRiaException {
            if ( universe != null) {
                return universe;
            }
            return getRepo().getUniverse();
        }
    }
    
    
    
    public static class XmlContextRefTrait {
    	final RepositoryRef ref;
        final DorriRiaContextOfXml context;
        /**
         * Cached result of readFixedRevision or writeFixedRevision. It can hold the WORKSPACE
         * marker.
         */
        private String fixedRevision; // rev of upstream project
        
        XmlContextRefTrait( RepositoryRef ref, DorriRiaContextOfXml context) {
        	this.ref = ref;
            this.context = context;
        }
        
       
        /** 
         * For upstream repository or (item in the upstream section), get the revision that 
         * has been fixed for it.
         * @throws DorriRiaException 
         */
        public String expectFixedRevision( KeyE dkey) throws DorriRiaException {
        	// Local references never consult the cache. A local reference that has a repo and is
        	// not a source looks up dkey in UPSTREAM_REVISIONS. If the entry is missing, it warns
        	// and falls back to the element's own revision. Any other local reference uses the
        	// element's revision directly. Non-local references read the value stored under the
        	// repository URI once. They throw if that value is absent or is the WORKSPACE marker.
        	if ( ref.isLocal()) {
            	if ( ref.hasRepo() && ! ref.isSource()) {
					final String r = context.UPSTREAM_REVISIONS.get( dkey);
					if ( r == null) {
	                    context.dorriria.logger.warn( "Expected entry '" + context.UPSTREAM_REVISIONS.lookup( dkey) + "' in '" + context.element.key.fullnameAndVersionAndUniverse() + ":meta/" + context.UPSTREAM_REVISIONS.getFileName() + "'");
	                    return context.element.key.version.getRevision();
					} else {
					    return r;
					}
            	} else {
            		return context.element.key.version.getRevision();
            	}
        	} else {
	            if (fixedRevision == null) {
	                fixedRevision = readFixedRevision();
	            }
	            if (fixedRevision == null) {
	                throw DorriRiaException.newConfProblem("Upstream dependency not fixed to a revision: " + context + "-" + ref.name);
	            }
	            if (fixedRevision.equals( WORKSPACE)) {
	                throw DorriRiaException.newConfProblem("Upstream dependency fixed to " + WORKSPACE + ": " + context + "-" + ref.name);
	            }
	            return fixedRevision;
        	}
        }

        /** return fixedRevision from file in context */ 
        private String readFixedRevision() throws DorriRiaException {
            // Keyed by the repository URI, whereas the local path in expectFixedRevision keys the
            // same table by dkey.
            String repoUrl = ref.getRepo().getUri();
            return context.UPSTREAM_REVISIONS.get( repoUrl);
        }
        
        
        
        
        /** during build, the revision to use for an upstream dependency.
         * For a workspace element this may be updated to the latest head revision.
         * @throws DorriRiaException 
         */ 
        public String getUpdatedFixedRevision( DorriRiaContext from, KeyE dkey) throws DorriRiaException {
        	// For a workspace element, when updateUpstream is off, the stored value is re-read on
        	// every call, replacing the cache. Example: file holds "123", so "123" is returned
        	// without contacting the repository. If nothing is stored, the head revision is
        	// fetched through from.dorriria. Say the head is "130": "130" is written, logged and
        	// returned. When updateUpstream is on, that fetch happens on the first call and the
        	// cached value is reused afterwards. A stored WORKSPACE marker yields the current head
        	// each time without writing it.
        	if ( ref.isLocal()) {
        		return context.dorriria.getWorkspaceHeadRevision( ref.expectSourceRepo());
        	} else {
	        	if ( context.element.isWorkspace()) {
	                if (! context.dorriria.updateUpstream) {
	                    fixedRevision = readFixedRevision();
	                }
	                if (fixedRevision == null) {
	                    DorriRia dorriria = from.dorriria;
	                    try {
	                        String latest = dorriria.getWorkspaceHeadRevision( ref.getRepo().asSource());
	                        fixedRevision = writeFixedRevision( from, dkey, latest);
	                        dorriria.logger.log( "  head revision of '" + ref.name + "' -> " + latest);
	                    } catch (DorriRiaException e) {
	                        // fall back to the stored revision
	                        fixedRevision = readFixedRevision();
	                        if (fixedRevision == null) {
	                            throw DorriRiaException.newRepoIssue( "Unable to get revision. No previous revision stored", e);
	                        }
	                        dorriria.logger.warn( " problem updating revision, using stored revision '" + ref.name + "' -> " + fixedRevision, e);
	                    }
	                } else {
	                	if ( fixedRevision.equals( WORKSPACE)) {
	                		return context.dorriria.getWorkspaceHeadRevision( ref.expectSourceRepo());
	                	}
	                }
	                return fixedRevision;
	            } else {
	            	// Elements outside the workspace never update, so they get the strict pinned
	            	// value, which may throw.
	            	return expectFixedRevision( dkey);
	            }
        	}
        }

        /**
         * @param from
         * @param key 
         * @return false if the revision cannot be fixed to the workspace
         * @throws DorriRiaException
         */
        public boolean fixRevisionToWorkspace( DorriRiaContext from, KeyE key) throws DorriRiaException {
        	// Returns true without writing anything for local references and when the cache
        	// already holds the marker. The check looks only at the cached field, not the file.
        	// Otherwise the marker is written only for a source repository inside a workspace
        	// element; all other cases return false.
        	if ( ref.isLocal()) {
        		return true;
        	}
            if (WORKSPACE.equals( fixedRevision)) {
                return true;
            }
            if ( ref.isSource() && context.element.isWorkspace()) {
                fixedRevision = writeFixedRevision( from, key, WORKSPACE);
                return true;
            }
            return false;
        }

        /**
         * Writes only when the value differs from the stored one, so rewriting an equal value is
         * allowed even outside the workspace. A change for a non-workspace element is an internal
         * error. On success the given value is returned for caching.
         */
        private String writeFixedRevision( DorriRiaContext from, KeyE dkey, String latest) throws DorriRiaException {
            String repoUrl = ref.getRepo().getUri();
            String latestPreviously = context.UPSTREAM_REVISIONS.get( repoUrl);
            if ( !latest.equals( latestPreviously)) {
                if ( ! context.element.isWorkspace()) {
                    throw DorriRiaException.newInternalError( "Cannot update revision for '" + dkey + "' " + latestPreviously + "->" + latest);
                }
                context.UPSTREAM_REVISIONS.putAndUpdate( repoUrl, latest);
            }
            return latest;
        }
    }
}
