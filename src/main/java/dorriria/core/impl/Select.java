/*
 * Holds a source string, a KeyC key and an artifact name, and prints as the key followed by the
 * artifact.
 */
package dorriria.core.impl;

public class Select
{
    public final String source;
    public final KeyC key;
    public final String artifact;

    public Select( String source, KeyC key, String artifact )
    {
        this.source = source;
        this.key = key;
        this.artifact = artifact;
    }

    @Override
    public String toString()
    {
        return key + " " + artifact;
    }
}
