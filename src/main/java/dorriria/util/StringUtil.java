/*
 * Static string helpers: reversing, padding, joining with a separator, converting between
 * camelCase and separated words, blank checks, integer parsing, English ordinals and multi-line
 * indenting. Every Collection and Object join funnels into join(String, String...), which converts
 * values with toString. prefix builds on join, and indentWithHeading builds on lpad.
 */
package dorriria.util;

import java.util.Collection;

public class StringUtil
{
    public static String reverseString(String s)
    {
        if (s == null)
            return null;
        StringBuffer buff = new StringBuffer(s);
        return buff.reverse().toString();
    }

    /**
     * Left pad a string to minimum length l
     */
    public static String lpad(int l, String s, char pad)
    {
        // Nothing is cut when s is already at least l long, because the loop then runs zero times.
        // For example, lpad(5, "abc", '0') gives "00abc" and lpad(2, "abc", '0') gives "abc".
        StringBuffer r = new StringBuffer(l);
        for (int i = 0; i < l - s.length(); ++i)
            r.append(pad);
        r.append(s);
        return r.toString();
    }

    /**
     * Left pad a string to minimum length l using spaces
     */
    public static String lpad(int l, String s)
    {
        return lpad(l, s, ' ');
    }

    /**
     * Right pad a string to minimum length l
     */
    public static String rpad(int l, String s, char pad)
    {
        StringBuffer r = new StringBuffer(l);
        r.append(s);
        // Padding goes after s, so rpad(5, "ab", '.') gives "ab...", and a longer s is returned
        // unchanged.
        for (int i = 0; i < l - s.length(); ++i)
            r.append(pad);
        return r.toString();
    }

    /**
     * Right pad a string to minimum length l using spaces
     */
    public static String rpad(int l, String s)
    {
        return rpad(l, s, ' ');
    }

    /**
     * Prefix a String to each element and join with separator
     */
    public static String prefix(String prefix, Collection args)
    {
        // The prefix is placed before the first element and is also used as the separator, so
        // prefix("-", [a, b]) gives "-a-b". An empty collection gives just the prefix.
        return prefix + join(prefix, args.toArray());
    }

    /**
     * @return The objects converted into a string and joined with separator
     */
    public static String join(String separator, Collection args)
    {
        return join(separator, args.toArray());
    }

    public static String join(String separator, Object... args)
    {
        String[] strs = new String[args.length];
        // Null elements stay null here so that the String overload can write them as "null".
        for (int i = 0; i < args.length; ++i)
            strs[i] = args[i] == null ? null : args[i].toString();
        return join(separator, strs);
    }

    public static String join(String separator, String... strs)
    {
        // Pre-size the builder; null entries are written as "null"
        int l = 0;
        // Each entry counts its length plus one for a separator, and 4 is the length of "null".
        // The total only sets the builder's starting capacity.
        for (String s : strs)
            l += (s == null ? 4 : s.length()) + 1;
        StringBuilder r = new StringBuilder(l);
        for (String s : strs)
        {
            if (r.length() > 0)
                r.append(separator);
            r.append(s == null ? "null" : s);
        }
        return r.toString();
    }

    /**
     * Join with integers
     */
    public static String join(String separator, int... args)
    {
        StringBuffer r = new StringBuffer();
        for (int i : args)
        {
            if (r.length() > 0)
                r.append(separator);
            r.append(i);
        }
        return r.toString();
    }

    public static String capitiliseWord(String s)
    {
        if (s.length() == 0)
            return s;
        char c = s.charAt(0);
        return Character.toUpperCase(c) + s.substring(1);
    }

    /**
     * Convert camelCase to separated-word format
     */
    public static String camelCaseToSeparated(String s, char separator, boolean capitalise)
    {
        // The capacity is only a first guess, because the builder grows as separators are
        // inserted.
        StringBuilder r = new StringBuilder(s.length() + 2);
        for (int i = 0; i < s.length(); ++i)
        {
            char c = s.charAt(i);
            // The first character never gets a separator, so only its case follows capitalise.
            // Each later upper-case letter starts a new word: ("fooBar", '_', true) gives
            // "Foo_Bar", and with false gives "foo_bar".
            if (i == 0)
            {
                if (capitalise)
                    c = Character.toUpperCase(c);
                else
                    c = Character.toLowerCase(c);
            }
            else if (Character.isUpperCase(c))
            {
                r.append(separator);
                if (!capitalise)
                    c = Character.toLowerCase(c);
            }
            r.append(c);
        }
        return r.toString();
    }

    public static String camelCaseToDashed(String s)
    {
        return camelCaseToSeparated(s, '-', false);
    }

    public static String pascalCaseFromDashed(String s)
    {
        return camelCaseFromDashed(s, true);
    }

    public static String camelCaseFromDashed(String s)
    {
        return camelCaseFromDashed(s, false);
    }

    public static String camelCaseFromDashed(String s, boolean capitaliseFirst)
    {
        return camelCaseFromSpaced(s, '-', capitaliseFirst);
    }

    public static String camelCaseFromSpaced(String s, char separator, boolean capitaliseFirst)
    {
        StringBuilder r = new StringBuilder(s.length());
        boolean capitalise = capitaliseFirst;
        for (int i = 0; i < s.length(); ++i)
        {
            char c = s.charAt(i);
            // Separators are dropped and set a flag that upper-cases the next non-separator
            // character. A run of separators therefore collapses, for example "foo--bar" gives
            // "fooBar", and pascalCaseFromDashed("foo-bar") gives "FooBar".
            if (c == separator)
                capitalise = true;
            else
            {
                if (capitalise)
                {
                    capitalise = false;
                    c = Character.toUpperCase(c);
                }
                r.append(c);
            }
        }
        return r.toString();
    }

    public static boolean isEmptyString(String s)
    {
        if (s == null)
            return true;
        // Strings made only of whitespace count as empty, as does null.
        return "".equals(s.trim());
    }

    public static boolean isEmptyString(Object o)
    {
        // Any object that is not a String counts as non-empty. Null and Strings are passed on to
        // the String overload.
        if (o != null && !(o instanceof String))
        {
            return false;
        }
        return isEmptyString((String) o);
    }

    public static Integer tryParseInt(String s)
    {
        try
        {
            // Any parse failure, including null input or a number outside the int range, returns
            // null instead of throwing.
            return Integer.parseInt(s);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Returns an integer as the 'th, st, rd sequence '0th', '1st', '2nd' ...
     */
    public static String ordinal(int i)
    {
        int last = i % 10;
        // The 11 to 13 check runs before the last-digit switch. So 112 gives "112th", while 102
        // gives "102nd".
        int lastTwo = i % 100;
        // 11th, 12th, 13th
        if (lastTwo >= 11 && lastTwo <= 13)
            return i + "th";
        switch (last)
        {
            case 1:
                return i + "st";
            case 2:
                return i + "nd";
            case 3:
                return i + "rd";
            default:
                return i + "th";
        }
    }

    /**
     * Uncapitalise the first letter of the input string
     */
    public static String uncapFirst(String s)
    {
        if (s.length() == 0)
            return s;
        // Only the first character is lowered; the rest is kept as it is.
        String first = s.substring(0, 1).toLowerCase();
        String rest = s.substring(1);
        return first + rest;
    }

    /**
     * Indent all lines of text with a spaced heading on new lines, so it lines up
     * with the first
     */
    public static String indentWithHeading(String heading, String text)
    {
        // The first line gets the heading and later lines get spaces of the same width. Every line
        // ends in "\n", and a final indent follows the last newline, so ("ab: ", "x\ny") gives
        // "ab: x\n    y\n    ".
        String[] lines = text.split("\n");
        // Padding an empty string produces exactly heading.length() spaces.
        String indent = StringUtil.lpad(heading.length(), "");
        StringBuilder sb = new StringBuilder(text.length() + (lines.length
            * heading.length()));
        String first = heading;
        for (String s : lines)
        {
            sb.append(first + s).append("\n");
            first = indent;
        }
        sb.append(indent);
        return sb.toString();
    }

    public static String indent(String text, String indent)
    {
        // The layout matches indentWithHeading, but every line gets the same prefix, including the
        // trailing indent after the final newline.
        String[] lines = text.split("\n");
        StringBuilder sb = new StringBuilder(text.length() + (lines.length
            * indent.length()));
        for (String s : lines)
            sb.append(indent + s).append("\n");
        sb.append(indent);
        return sb.toString();
    }
}
