/*
 * Top-level context identified by a plain name and always reported as initialised. It can resolve
 * a workspace project directory to its primary element. It resolves moving versions by pinning
 * them to the repository head's current revision.
 */
package dorriria.core;

import dorriria.base.DorriRiaException;
import dorriria.core.impl.DependencyType;
import dorriria.core.impl.KeyE;

public class DorriRiaContextOfRoot extends DorriRiaContext {

	public final String name;

	public DorriRiaContextOfRoot(DorriRia dorriria,String name) {
		super(dorriria);
		this.name=name;
	}
    @Override
    public Object getKey() {
    	return name;
    }
    @Override
    public boolean isInited() {
    	return true;
    }
	/**
	 * Returns null when the directory is not a known workspace project. Otherwise it reports the
	 * project's primary element as a TOP dependency and returns it.
	 */
	public Element resolveWorkspaceElement(String projectDir) throws DorriRiaException {
		WorkspaceProject wproj=this.dorriria.WORKSPACES.getWorkspaceProject(projectDir);
		if(wproj==null) {
            return null;
        }
		final Element r=wproj.getPrimary();
		dorriria.report.resolve(DependencyType.TOP,r.key,r);
	    return r;
	}
    // resolve a moving dependency
	@Override
    protected Element resolveMoving(RepositoryRef repoRef, KeyE dkey) throws DorriRiaException {
		// The moving key is pinned to the revision currently at the head of the repository's
		// source. It is then resolved like a fixed version.
		String revision=repoRef.getRepo().asSource().getRevisionOfHead();
		dkey=dkey.withRevision(revision);
		return resolveLibraryPart(repoRef, dkey);
	}
    @Override
    public String toString() {
    	return name;
    }
}
