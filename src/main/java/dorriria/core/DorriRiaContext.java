/*
 * Scoped registry of build plugin definitions and repositories that resolves element dependencies
 * against them. Definitions and repositories are stored in a PObject whose prototypes come from
 * parent contexts via addParents. Plugin definitions without ids are also kept in a local map.
 * Resolution looks up the named repository, fills in a default version, and either hands moving
 * versions to the subclass or fixed versions to the shared library. It caches each successful
 * result per (source, key) pair. Subclasses supply the key, the initialised flag and the
 * moving-version strategy.
 */
package dorriria.core;

import dorriria.api.common.IVersion;
import dorriria.base.Backtrace;
import dorriria.base.DorriRiaException;
import dorriria.core.impl.DependencyType;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.KeyE;
import dorriria.core.impl.Version;
import dorriria.core.util.PObject;
import dorriria.util.Callable;
import dorriria.util.tuple.Pair;
import dorriria.xml.CmnXml;

import java.util.HashMap;
import java.util.Map;

public abstract class DorriRiaContext {
    final DorriRia dorriria;

    public abstract Object getKey();

    public DorriRiaContext(DorriRia dorriria) {
        super();
        this.dorriria=dorriria;
    }

    /**
     * Slot keys naming the two kinds of entry held in pobj.
     */
    private static final PObject.SlotKey<String, BuildPluginDef> BUILDERS=new PObject.SlotKey<String, BuildPluginDef>("BUILDERS");
    private static final PObject.SlotKey<String, RepositoryRef> REPOSITORIES=new PObject.SlotKey<String, RepositoryRef>("REPOSITORIES");

    // Separate out because these don't (necessarily) have ids.
    private Map<Object,BuildPluginDef> localBuildPluginDefMap=new HashMap<Object,BuildPluginDef>(0);
    /**
     * Holds the id-keyed plugin definitions and name-keyed repositories. addParents links it to
     * the parents' stores.
     */
    private final PObject pobj=new PObject();

    public abstract boolean isInited();

    public BuildPluginDef getBuildPluginDefById(String id) {
        return this.pobj.get(BUILDERS,id);
    }

    /**
     * Every definition is stored under its local key. It is added to the id slot only when id is
     * non-null. A repeated local key replaces the earlier value in the map.
     */
    public void addBuildPluginDef(Object localKey, String id, BuildPluginDef value) {
        if(id!=null) {
            this.pobj.put(BUILDERS,id,value);
        }
        this.localBuildPluginDefMap.put(localKey,value);
    }

    public BuildPluginDef expectBuildPluginDefById(String id) throws DorriRiaException {
        BuildPluginDef r=getBuildPluginDefById(id);
        if(r==null) {
            throw DorriRiaException.newConfProblem("No such build plugin in scope: "+id);
        }
        return r;
    }
    /**
     * An unknown local key raises an Error rather than a configuration problem, unlike the id
     * lookup above.
     */
    public BuildPluginDef expectBuildPluginDefByLocalKey(Object localKey) throws DorriRiaException {
        BuildPluginDef r=this.localBuildPluginDefMap.get(localKey);
        if(r==null) {
            throw new Error("Build plugin not registered: "+localKey);
        }
        return r;
    }

    public RepositoryRef getRepository(String key) {
        return this.pobj.get(REPOSITORIES,key);
    }

    public RepositoryRef addRepository(RepositoryRef value) {
        this.pobj.put(REPOSITORIES,value.name,value);
        return value;
    }
    public RepositoryRef addLocalRepository(RepositoryInstance repository,String defaultOrg) {
        RepositoryRef r=new RepositoryRef.LocalRef(this,repository);
        r.setDefaultOrg(defaultOrg);
        return addRepository(r);
    }
    /**
     * The name "local" is rejected here, so a named repository can never take it.
     */
    public RepositoryRef addNamedRepository(String name,RepositoryInstance repository,String defaultOrg) throws DorriRiaException {
        if("local".equals(name)) {
            throw DorriRiaException.newConfProblem("Cannot name a repository 'local'");
        }
        RepositoryRef r=new RepositoryRef.NamedRef(this,name,repository);
        r.setDefaultOrg(defaultOrg);
        return addRepository(r);
    }
    /**
     * A definition with ref derives from a repository already in scope. It fails if that name is
     * absent, or if the prototype is local and no version is given. Without ref, a LazyRef defers
     * the REPOS lookup by type and url until its callable runs. In both branches the repository is
     * registered first and then receives the XML's default org and version.
     */
    public void addRepository(final CmnXml.Repository repoXml) throws DorriRiaException {
        String msg=repoXml.validate();
        if(msg!=null) {
            throw DorriRiaException.newConfProblem("Invalid repository definition: "+msg);
        }
        RepositoryRef r;
        if(repoXml.ref!=null) {
            RepositoryRef prototype=getRepository(repoXml.ref);
            if(prototype==null) {
                throw DorriRiaException.newConfProblem("Invalid repository definition: no repository '"+repoXml.ref+"' in scope '"+this+"' for ref of '"+repoXml.name+"'");
            }
            IVersion v=DorriRiaUtil.asVersion(repoXml);
            if(v==null&&prototype.isLocal()) {
                throw DorriRiaException.newConfProblem("Unsupported operation. Not currently possible to derive from a local reference: "+prototype.name);
            }
            r=new RepositoryRef.DerivedRef(prototype,this,repoXml.name);
            addRepository(r);
        } else {
            r=new RepositoryRef.LazyRef(this,repoXml.name,null,new Callable<RepositoryInstance,DorriRiaException>() {
                @Override
                public RepositoryInstance run() throws DorriRiaException {
                    return dorriria.REPOS.getRepository(repoXml.type,repoXml.url);
                }
            });
            addRepository(r);
        }
        r.setDefaultOrg(repoXml.org);
        r.setDefaultVersion(DorriRiaUtil.asVersion(repoXml));
    }
    /**
     * "system" yields null with no lookup. A missing repository in a context that is not yet
     * initialised raises an Error. Otherwise it is reported as a configuration problem.
     */
    public RepositoryRef lookupRepository(String source) throws DorriRiaException {
        if("system".equals(source))
            return null;
        RepositoryRef repo=this.getRepository(source);
        if(repo==null) {
            if(!isInited()) {
                throw new Error("Context not initialised "+this+" "+source);
            }
            throw DorriRiaException.newConfProblem("Bad source, no repository defined in scope '"+this+"'"+"for '"+source+"'");
        }
        return repo;
    }

    // resolve a moving dependency
    protected abstract Element resolveMoving(RepositoryRef repoRef,KeyE dkey) throws DorriRiaException;

    /**
     * Cache of successful resolutions. Failures throw before the put, so they are retried on the
     * next call.
     */
    private Map<Pair<String, KeyE>, Element> resolvedElements=new HashMap<Pair<String,KeyE>, Element>();

    /**
     * Every call is reported, including cache hits. Backtrace.end runs in finally, so the start
     * and end calls stay paired when resolution throws.
     */
    public Element resolveElement(DependencyType type,String source,KeyE dkey) throws DorriRiaException {

        Backtrace.start("resolve", dkey);
        try {
            Pair<String, KeyE> key=new Pair<String, KeyE>(source, dkey);
            Element r=resolvedElements.get(key);
            if(r==null) {
                r=resolveElementInner(source,dkey);
                if(r==null) {
                    throw DorriRiaException.newConfProblem("No such element: "+dkey);
                }
                resolvedElements.put(key, r);
            }
            dorriria.report.resolve(type,dkey,r);
            return r;
        } finally {
            Backtrace.end(dkey);
        }
    }

    Element resolveLibraryPart(RepositoryRef repoRef,KeyE key) throws DorriRiaException {
        return dorriria.LIBRARY.resolveElement(repoRef,key);
    }

    /**
     * lookupRepository returns null only for "system", so that source always ends in the exception
     * below. Moving versions other than working revisions need a repository with an XML context
     * trait.
     */
    Element resolveElementInner(String source,KeyE key) throws DorriRiaException {
        RepositoryRef repoRef=lookupRepository(source);
        if(repoRef==null) {
            throw DorriRiaException.newConfProblem("Element source '"+source+"' has no repository to resolve '"+key+"' from");
        }
        KeyE dkey=key.withVersion(assignDefaults(repoRef, key));
        if(dkey.version.isMoving()) {
            if(repoRef.xmlContextTrait==null&&!dkey.version.isWorking()) {
                throw DorriRiaException.newConfProblem("Element source '"+repoRef.name+"' does not support moving version '"+dkey.version.getRevision()+"'");
            }
            return resolveMoving(repoRef,dkey);
        } else {
            return resolveLibraryPart(repoRef,dkey);
        }
    }
    /**
     * Parents are passed on in the order given.
     */
    public void addParents(DorriRiaContext... parentContexts) {
        PObject[] prototypes=new PObject[parentContexts.length];
        int index=0;
        for(DorriRiaContext parentContext:parentContexts) {
            prototypes[index]=parentContext.pobj;
            index++;
        }
        this.pobj.addPrototypes(prototypes);
    }

    /**
     * Fills in Version.TRUNK_HEAD as the default through withDefault. The repoRef argument is
     * unused here but is available to overriding subclasses.
     */
    public Version assignDefaults(RepositoryRef repoRef, KeyE dkey) throws DorriRiaException {
        return dkey.version.withDefault(Version.TRUNK_HEAD);
    }

}
