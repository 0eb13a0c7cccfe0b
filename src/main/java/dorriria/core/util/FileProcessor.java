/*
 * A FileVisitor that also yields a result from finish, which FileTraversal calls after the walk.
 */
package dorriria.core.util;

public interface FileProcessor<O, E extends Exception> extends FileVisitor<E> {
    O finish();
}
