/*
 * Represents a product element. It passes the product context type to Element and narrows the
 * project, meta and project-helper getters to their product types. It also creates ProductC
 * configured elements and ProductProjectHelper helpers for this product.
 */
package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.base.DorriRiaException;
import dorriria.core.conf.ConfMap;
import dorriria.core.impl.ConfKey;
import dorriria.core.impl.KeyE;

public class Product extends Element {

    public Product(DorriRia dorriria, KeyE key, ProductMeta meta, ProductProject project, ElementRelease release) throws DorriRiaException {
        super(dorriria, key, meta, project, release, DorriRiaContextOfXml.Type.product);
    }

    public ProductProject getProject() {
        return (ProductProject) PROJECT;
    }

    public ProductMeta getMETA() {
        return (ProductMeta) super.getMETA();
    }

    public ElementC newCElement(ConfKey subKey, ConfMap confSelected) {
        return new ProductC(this, subKey, confSelected);
    }

    public ProductProjectHelper newProjectHelper() throws DorriRiaException {
        return new ProductProjectHelper(this);
    }

    public ProductProjectHelper getProjectHelper() {
        return (ProductProjectHelper) super.getProjectHelper();
    }

    public ElementType getType() {return ElementType.product;}

    /**
     * The release source file name is the key's full name together with its version.
     */
    public String releaseSourceFileName() {
        return key.fullnameAndVersion();
    }
}
