/*
 * Kinds of build plugin: REPO and COMPAT count as system plugins, while BUILDER and ASSEMBLER do
 * not.
 */
package dorriria.base;

public enum BuildPluginType {
    BUILDER,
    ASSEMBLER,
    REPO,
    COMPAT,
    ;

    public boolean isSystemPlugin() {
        switch (this) {
        case BUILDER:
        case ASSEMBLER:
            return false;

        case REPO:
        case COMPAT:
            return true;
        }
        throw new Error("!");
    }
}
