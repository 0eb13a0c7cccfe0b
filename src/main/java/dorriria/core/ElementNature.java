package dorriria.core;

/**
 * Whether an element is built from source or used as a binary.
 */
public enum ElementNature {

    source, binary;

    public boolean isSource() {
        if (this == source) {
            return true;
        }
        return false;
    }

    public boolean isBinary() {
        if (this == binary) {
            return true;
        }
        return false;
    }
}
