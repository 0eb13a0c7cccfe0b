package dorriria.core.util;

import java.io.IOException;
import java.io.Reader;

/**
 * A reader that can push back characters, capture the text it reads and tell its position.
 */
public class SmartReader {
    private final Reader reader;
    /**
     * Everything read so far, so any number of characters can be pushed back.
     */
    private final StringBuilder read = new StringBuilder();
    /**
     * Index of the next character; past the end of read after the end of the stream was read.
     */
    private int pos = 0;
    /**
     * Index in read where getString begins; set by startString.
     */
    private int start = 0;
    /**
     * Set once the wrapped reader has returned -1; that reader is never read again after that.
     */
    private boolean end = false;

    public SmartReader(Reader reader) {
        this.reader = reader;
    }

    /**
     * The next character, or -1 at the end.
     */
    public int read() throws IOException {
        // New input is fetched only when no pushed-back characters are waiting.
        if (pos == read.length() && !end) {
            int c = reader.read();
            if (c == -1)
                end = true;
            else
                read.append((char) c);
        }
        // pos also advances at the end, so an unread after a -1 stays balanced.
        pos++;
        // After "ab" and the end of the stream, pos becomes 3 and the result is -1.
        return pos > read.length() ? -1 : read.charAt(pos - 1);
    }

    /**
     * Pushes back the last character read.
     */
    public void unread() {
        pos--;
    }

    public char peek() throws IOException {
        int c = read();
        unread();
        return (char) c;
    }

    /**
     * Reads the next character only if it is c.
     */
    public boolean match(char c) throws IOException {
        if (read() == c)
            return true;
        unread();
        return false;
    }

    /**
     * Starts capturing at the character just read.
     */
    public void startString() {
        // pos - 1 is the index of the character just read, so the capture includes it.
        start = pos - 1;
    }

    /**
     * The text from the start of the capture up to the current position.
     */
    public String getString() {
        // Math.min keeps a pos past the end from overrunning read.
        return read.substring(start, Math.min(pos, read.length()));
    }

    public int line() {
        int r = 1;
        // Counts the newlines before pos, so lines are 1-based; each call scans everything read so
        // far.
        for (int i = 0; i < Math.min(pos, read.length()); i++)
            if (read.charAt(i) == '\n')
                r++;
        return r;
    }

    public int col() {
        int p = Math.min(pos, read.length());
        // lastIndexOf gives -1 when there is no newline, so columns are 1-based. After "ab\nc", p
        // is 4, the newline is at 2 and col is 2.
        return p - read.lastIndexOf("\n", p - 1);
    }
}
