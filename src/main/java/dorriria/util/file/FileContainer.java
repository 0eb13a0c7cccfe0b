/*
 * A uniform view over a folder on disk, a zip archive open for reading, or a zip archive being
 * written. Each container lists Entry objects through a Filter and creates new ones with newEntry.
 * An Entry exposes a '/'-separated path and read or write streams, with readBytes and writeBytes
 * built on top of them. ZipRead throws an Error on any write, and ZipWrite throws one on any list
 * or read. For ZipWrite, each newEntry starts the next entry in one shared stream, so an entry's
 * data must be written before the next newEntry call.
 */
package dorriria.util.file;

import dorriria.util.FileUtil;
import dorriria.util.IOUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public abstract class FileContainer
{
    public static abstract class Entry
    {
        public abstract String getPath();

        public String getName()
        {
            String path = getPath();
            // Returns the text after the last '/', or the whole path if there is none, so
            // "a/b.txt" gives "b.txt".
            int i = path.lastIndexOf('/');
            if (i != -1)
                return path.substring(i + 1);
            else
                return path;
        }

        public String getFolderPath()
        {
            String path = getPath();
            // The folder is returned without its trailing slash, so "a/b.txt" gives "a". A
            // top-level path gives null.
            int i = path.lastIndexOf('/');
            if (i != -1)
                return path.substring(0, i);
            else
                return null;
        }

        public String getSuffix()
        {
            String name = getName();
            // A name with no dot returns the whole name, so "Makefile" gives "Makefile" and
            // "a.tar.gz" gives "gz".
            int i = name.lastIndexOf('.');
            if (i != -1)
                return name.substring(i + 1);
            else
                return name;
        }

        public String getPrefix()
        {
            return FileUtil.removeSuffix(getName());
        }

        public abstract InputStream read() throws IOException;

        public abstract OutputStream write() throws IOException;

        public byte[] readBytes()
            throws IOException
        {
            // Loads the entire entry into memory from the stream returned by read().
            return IOUtil.inputStreamToBytes(read());
        }

        public void writeBytes(byte[] bytes)
            throws IOException
        {
            // Closing the stream from write() ends a ZipWrite entry, not the archive.
            try (OutputStream out = write())
            {
                IOUtil.pipe(new ByteArrayInputStream(bytes), out);
            }
        }
    }

    public Iterable<Entry> list()
    {
        // FILTER_ALL accepts every entry, so the no-argument list returns the whole container.
        return list(FILTER_ALL);
    }

    /**
     * Does nothing by default; ZipRead and ZipWrite release their archive here.
     */
    public void close()
        throws IOException
    {

    }

    public abstract Iterable<Entry> list(Filter filter);

    public static interface Filter
    {
        boolean accept(Entry entry);
    }

    public abstract Entry newEntry(String path)
        throws IOException;

    /**
     * A single stateless instance that can be shared by every container.
     */
    public static final Filter FILTER_ALL = new Filter()
    {
        public boolean accept(Entry entry)
        {
            return true;
        }
    };

    public static class Folder
        extends FileContainer
    {
        final File top;

        public Folder(File top)
        {
            this.top = top;
        }

        public Iterable<FileContainer.Entry> list(Filter filter)
        {
            // Each path from deepList is resolved against top and kept unchanged as the entry
            // path. This means filters see the same relative strings that newEntry accepts.
            Collection<String> ps = FileUtil.deepList(top);
            // The whole listing is built at once, and the filter is applied to each entry as it is
            // created.
            List<FileContainer.Entry> r = new ArrayList<FileContainer.Entry>(ps.size());
            for (String p : ps)
            {
                File f = new File(top, p);
                Entry e = new Entry(f, p);
                if (filter.accept(e))
                    r.add(e);
            }
            return r;
        }

        public FileContainer.Entry newEntry(String path)
        {
            return new Entry(new File(top, path), path);
        }

        /**
         * This is an inner class, so each entry is tied to the Folder that made it.
         */
        public class Entry
            extends FileContainer.Entry
        {
            final File file;
            final String path;

            Entry(File file, String path)
            {
                this.file = file;
                this.path = path;
            }

            public String getPath()
            {
                return path;
            }

            public InputStream read()
                throws IOException
            {
                return new FileInputStream(file);
            }

            public OutputStream write()
                throws IOException
            {
                // Parent folders are created before the file is opened, so a nested path such as
                // "a/b/c.txt" can be written into an empty tree.
                FileUtil.mkdirOrFail(file.getParentFile());
                return new FileOutputStream(file);
            }
        }
    }

    public static class ZipRead
        extends FileContainer
    {
        /**
         * Every entry reads through this one ZipFile, so entry streams work only until close is
         * called.
         */
        final ZipFile archive;

        public ZipRead(File archiveFile)
            throws IOException
        {
            // Opening the ZipFile reads the archive's directory, and any failure surfaces here as
            // an IOException.
            this(new ZipFile(archiveFile));
        }

        public ZipRead(ZipFile archive)
        {
            this.archive = archive;
        }

        private Error writeError()
        {
            // An Error is unchecked, so it escapes handlers that catch only IOException.
            // getSimpleName reports the actual container class.
            return new Error(getClass().getSimpleName() + " read only!");
        }

        public Iterable<FileContainer.Entry> list(Filter filter)
        {
            // archive.size() pre-sizes the list to the entry count. Directory entries are listed
            // too, and since their names end in '/', getName returns "" for them.
            List<FileContainer.Entry> r = new ArrayList<FileContainer.Entry>(archive.size());
            Enumeration<? extends ZipEntry> zes = archive.entries();
            while (zes.hasMoreElements())
            {
                ZipEntry ze = zes.nextElement();
                Entry e = new Entry(ze);
                if (filter.accept(e))
                    r.add(e);
            }
            return r;
        }

        public FileContainer.Entry newEntry(String path)
        {
            throw writeError();
        }

        public void close()
            throws IOException
        {
            archive.close();
        }

        public class Entry
            extends FileContainer.Entry
        {
            final ZipEntry zipEntry;

            public Entry(ZipEntry zipEntry)
            {
                this.zipEntry = zipEntry;
            }

            public String getPath()
            {
                return zipEntry.getName();
            }

            public InputStream read()
                throws IOException
            {
                return archive.getInputStream(zipEntry);
            }

            public OutputStream write()
                throws IOException
            {
                throw writeError();
            }
        }
    }

    public static class ZipWrite
        extends FileContainer
    {
        /**
         * Every entry writes into this one stream, so entries are produced strictly one after
         * another.
         */
        final ZipOutputStream zout;

        public ZipWrite(File archiveFile)
            throws IOException
        {
            // Building the FileOutputStream creates or truncates the archive file at once.
            this(new ZipOutputStream(new FileOutputStream(archiveFile)));
        }

        public ZipWrite(ZipOutputStream out)
        {
            this.zout = out;
        }

        private Error readError()
        {
            return new Error(getClass().getSimpleName() + " write only!");
        }

        public Iterable<FileContainer.Entry> list(Filter filter)
        {
            throw readError();
        }

        public FileContainer.Entry newEntry(String path)
            throws IOException
        {
            // putNextEntry ends any entry still open and sends all later writes to this one. That
            // is why a previous entry's stream must be finished before this call.
            ZipEntry e = new ZipEntry(path);
            zout.putNextEntry(e);
            return new Entry(e);
        }

        public class Entry
            extends FileContainer.Entry
        {
            final ZipEntry zipEntry;

            public Entry(ZipEntry zipEntry)
            {
                this.zipEntry = zipEntry;
            }

            public String getPath()
            {
                return zipEntry.getName();
            }

            public InputStream read()
                throws IOException
            {
                throw readError();
            }

            public OutputStream write()
                throws IOException
            {
                // Closing the stream only ends the current zip entry, not the archive
                return new FilterOutputStream(zout)
                {
                    public void close()
                        throws IOException
                    {
                        // Flushing first makes sure buffered bytes land in this entry before
                        // closeEntry ends it. zout itself stays open for the next entry.
                        flush();
                        zout.closeEntry();
                    }
                };
            }
        }

        public void close()
            throws IOException
        {
            // Closing the ZipOutputStream finishes the archive, ending any open entry and writing
            // the central directory, and closes the underlying file.
            zout.close();
        }
    }
}
