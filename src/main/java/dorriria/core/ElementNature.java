/*
 * The two natures an element can have, source or binary, with a test for each.
 */
package dorriria.core;

public enum ElementNature {

    source, binary;

    public boolean isSource() {
        return this == source;
    }

    public boolean isBinary() {
        return this == binary;
    }
}
