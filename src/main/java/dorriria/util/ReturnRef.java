/*
 * Holds one value in a public field, which is null until something sets it.
 */
package dorriria.util;

public class ReturnRef<T>
{
    public T object = null;
}
