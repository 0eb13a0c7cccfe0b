/*
 * Kinds of metadata file, each with its file name; the two product kinds also accept an
 * alternative file name.
 */
package dorriria.base;

public enum MetaType {

    MODULE("module.xml"),
    MODULE_BUILD("module-build.xml"),
    PRODUCT("product.xml"),
    PRODUCT_ASSEMBLY("product-assembly.xml"),

    BUILD_PLUGIN("build-plugin.xml"),
    ;

    public final String name;

    private MetaType(String name) {
        this.name = name;
    }

    public String getAlternativeName() {
        switch (this) {
        case PRODUCT:
            return "component.xml";
        case PRODUCT_ASSEMBLY:
            return "component-assembly.xml";
        default:
            // Null means this kind has no alternative file name.
            return null;

        }
    }

    /**
     * The plain complement of isProduct, so BUILD_PLUGIN and both module kinds count as modules.
     */
    public boolean isModule() {
        return !isProduct();
    }

    public boolean isProduct() {
        switch (this) {
        case PRODUCT:
        case PRODUCT_ASSEMBLY:
            return true;
        default:
            return false;

        }
    }

}
