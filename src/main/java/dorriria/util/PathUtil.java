/*
 * Helpers for '/'-separated path strings. removeLastElement cuts a path back to its folder.
 * canonicalisePath folds '.', '..' and repeated slashes into a normal form, then joins the kept
 * segments with StringUtil.join.
 */
package dorriria.util;

import java.util.ArrayList;
import java.util.List;

public class PathUtil
{

    /**
     * Remove last element (file or folder) from path, keeping the trailing slash
     * 
     * folder/file -> folder/
     */
    public static String removeLastElement(String path)
    {
        // Searching from the last index covers the whole string, so "a/b/c" gives "a/b/". A path
        // without a slash, including "", gives null.
        int i = path.lastIndexOf("/", path.length() - 1);
        if (i == -1)
            return null;
        else
            return path.substring(0, i + 1);
    }

    public static String canonicalisePath(String path)
    {
        if (path == null)
            return null;
        if ("".equals(path))
            return "";
        boolean absolute = path.charAt(0) == '/';
        String[] segments = path.split("/");
        int up = 0;
        List<String> down = new ArrayList<String>(segments.length);
        for (String s : segments)
        {
            if ("".equals(s))
                continue;
            if (".".equals(s))
                continue;
            // A '..' drops the last kept segment. When nothing is left to drop, it is counted in
            // up and written later as a leading "../", so "a/../../b" becomes "../b".
            if ("..".equals(s))
            {
                if (down.size() > 0)
                    down.remove(down.size() - 1);
                else
                    ++up;
            }
            else
                down.add(s);
        }
        // An absolute path cannot climb above the root, so "/.." throws rather than producing
        // "../". A trailing slash is not kept, so "a/b/" becomes "a/b".
        if (absolute && up > 0)
            throw new RuntimeException("Illegal path: " + path);
        StringBuilder r = new StringBuilder();
        for (int i = 0; i < up; ++i)
            r.append("../");
        if (absolute)
            r.append("/");
        r.append(StringUtil.join("/", down));
        return r.toString();
    }
}
