/*
 * Formats a file path for display, for example when listing classloader URLs.
 */
package dorriria.base;

import java.io.File;

public interface PathJanitor {
    String formatAsDisplayPath(File path);
}
