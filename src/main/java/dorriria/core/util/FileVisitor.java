/*
 * Callbacks for FileTraversal; dirBefore returning false skips that directory's children.
 */
package dorriria.core.util;

import java.io.File;

public interface FileVisitor<E extends Exception> {
    void file(File f) throws E;
    boolean dirBefore(File d) throws E;
    void dirAfter(File d) throws E;
}
