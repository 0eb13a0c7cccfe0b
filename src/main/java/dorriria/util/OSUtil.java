package dorriria.util;

/**
 * Different Operating Systems
 */
public class OSUtil
{
    /**
     * @return The Operating System Name
     */
    public static String getOsName()
    {
        return System.getProperty("os.name");
    }

    /**
     * Check if OS is MacOS
     */
    public static boolean isMacOSX()
    {
        String osName = getOsName();
        // getOsName may return null if the property is unset, in which case this throws a
        // NullPointerException.
        return osName.startsWith("Mac OS X");
    }

    /**
     * Check if OS is Windows
     */
    public static boolean isWindows()
    {
        String osName = getOsName();
        return osName.startsWith("Windows");
    }
}
