/*
 * Wraps an optional working copy together with its repository. A null working copy turns
 * addIgnores into a no-op and makes getBranch report "trunk".
 */
package dorriria.core;

import dorriria.api.repo.AbstractWorkingCopy;
import dorriria.util.CollectionUtil;

public class RepositoryWorkingCopy {
    final AbstractWorkingCopy workingCopy;
    final RepositoryInstance repo;

    RepositoryWorkingCopy( AbstractWorkingCopy workingCopy, RepositoryInstance repo) {
        this.workingCopy = workingCopy;
        this.repo = repo;
    }

    public RepositoryInstance getRepository() {
        return repo;
    }
    
    public void addIgnores( String... patterns) {
        if ( workingCopy == null) {
            return;
        }
        workingCopy.addIgnores( CollectionUtil.newList( patterns));
    }

    public String getBranch() {
        String r = null;
        if ( workingCopy != null) {
            r = workingCopy.getBranch();
        }
        // Also covers a working copy that reports no branch.
        if ( r == null) {
            r = "trunk";
        }
        return r;
    }
}
