/*
 * Walks files depth first, calling a visitor on each file and on each directory both before and
 * after its children. Starting paths that do not exist are skipped.
 */
package dorriria.core.util;

import java.io.File;

public class FileTraversal {
    public static <O, E extends Exception> O traverse(FileProcessor<O, E> processor, File ... files) throws E {
        // Runs the ordinary walk, then returns whatever the processor collected.
        traverse((FileVisitor<E>)processor, files);
        return processor.finish();
    }
    public static <E extends Exception> void traverse(FileVisitor<E> visitor, File ... files) throws E {
        for (File f : files)
            if (f.exists())
                FileTraversal.traverseInner(visitor, f);
    }
    private static <E extends Exception> void traverseInner(FileVisitor<E> visitor, File f) throws E {
        if (f.isDirectory()) {
            boolean cont = visitor.dirBefore(f);
            // dirAfter is called even when dirBefore declines to descend, or when the directory
            // cannot be listed (listFiles gives null).
            File[] children = cont ? f.listFiles() : null;
            if (children != null)
                for (File child : children)
                    traverseInner(visitor, child);
            visitor.dirAfter(f);
        } else
            visitor.file(f);
    }
}
