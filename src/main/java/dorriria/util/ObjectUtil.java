/*
 * Null-tolerant helpers for plain objects. Each method checks its argument for null before calling
 * equals, toString, hashCode or getClass, and returns null, 0 or a boolean instead of failing. The
 * exception is notNull, which throws a NullPointerException on null.
 */
package dorriria.util;

public class ObjectUtil
{
    /**
     * Return the first non-null item in the list
     */
    public static <O> O coalesce(O... objects)
    {
        for (O o : objects)
            if (o != null)
                return o;
        return null;
    }

    /**
     * Return the first non-zero items in the list
     */
    public static int coalesce(int... objects)
    {
        // Zero plays the part of null in this overload. For example, coalesce(0, 0, 7, 3) returns
        // 7, and an all-zero list returns 0.
        for (int o : objects)
            if (o != 0)
                return o;
        return 0;
    }

    public static boolean areEqual(Object a, Object b)
    {
        if (a == null && b == null)
            return true;
        if (a == null || b == null)
            return false;
        return a.equals(b);
    }

    public static String asString(Object o)
    {
        if (o == null)
            return null;
        return o.toString();
    }

    public static void notNull(Object o)
    {
        if (o == null)
            throw new NullPointerException();
    }

    public static int hashOf(Object o)
    {
        if (o == null)
            return 0;
        return o.hashCode();
    }

    public static String getClassName(Object ko)
    {
        if (ko == null)
            return null;
        return ko.getClass().getName();
    }
}
