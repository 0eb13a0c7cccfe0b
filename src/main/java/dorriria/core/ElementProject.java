/*
 * Ties an element's build metadata to a project directory. Once per instance, it finds the newest
 * modification time among the directory's top-level entries whose names start with "src".
 */
package dorriria.core;

import dorriria.base.DorriRiaException;
import dorriria.util.FileUtil;

import java.io.File;

public class ElementProject {

    public final File dir;
    public final ElementBuildMeta META;

    public ElementProject(ElementBuildMeta metaProject, File dir) {
        this.META = metaProject;
        this.dir = dir;
        assert !dir.isFile();

    }

    public File getFile(String path) {
        return new File(this.dir, path);
    }
    private Long lastModified = null;

    /**
     * The result is Long.MIN_VALUE when the directory has no such entry, and Long.MAX_VALUE when
     * dir is not a directory, so a missing project counts as newest.
     */
    public long lastModification() throws DorriRiaException {
        if (this.lastModified == null) {
            long r = Long.MIN_VALUE;
            if (this.dir.isDirectory()) {

                // listFiles returns null on an I/O error; nothing is then listed.
                File[] children = this.dir.listFiles();

                for (File f : children == null ? new File[0] : children) {
                    // Only top-level names are matched, so "src" and "src-gen" both count, but
                    // nested source folders count only through their top-level parent.
                    if (f.getName().startsWith("src")) {
                        r = Math.max(r, FileUtil.deepLastModified(f));
                    }
                }
            } else {
                r = Long.MAX_VALUE;
            }
            this.lastModified = r;
        }
        return this.lastModified;
    }

}
