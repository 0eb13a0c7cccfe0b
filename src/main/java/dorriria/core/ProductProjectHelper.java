/*
 * Project helper for products. Every build plugin definition it creates is an AssemblerDef, which
 * ProductBuildProject depends on when it casts the definition it looks up.
 */
package dorriria.core;

import dorriria.base.DorriRiaException;
import dorriria.core.conf.ConfMapping;

import java.util.List;

public class ProductProjectHelper extends ProjectHelper {

	final Product product;

	ProductProjectHelper(Product product) throws DorriRiaException {
		super(product);
		this.product = product;
	}

	@Override
	public BuildPluginDef newBuildPluginDef(Module module, ConfMapping mapping, List props) {
		return new AssemblerDef(module, mapping, props);
	}

}
