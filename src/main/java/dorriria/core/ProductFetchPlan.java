/*
 * Build plan for a single configured product. It resolves no dependencies or builders and only
 * queues the actions for that product itself.
 */
package dorriria.core;

import dorriria.base.DorriRiaException;
import dorriria.core.conf.ConfMap;
import dorriria.core.impl.BuildTaskSet;
import dorriria.core.impl.KeyC;

public class ProductFetchPlan extends BuildPlan {

	private final ProductC productC;
	
	public ProductFetchPlan(DorriRia dorriria, ProductC elementC) {
		super(dorriria, elementC.key);
		this.productC = elementC;
	}

	/**
	 * Left empty, so this plan adds no dependency tasks.
	 */
	@Override
	protected void resolveAndConfigureDependencies(BuildTaskSet tasks)
			throws DorriRiaException {
		
	}
	
	public ConfMap getConf() {
		return productC.getConfiguration();
	}

	@Override
	public KeyC getKey() {
		// The cast holds because the constructor passes the ProductC's key.
		return (KeyC) super.getKey();
	}

	@Override
	protected void resolveBuilders(BuildTaskSet tasks)
			throws DorriRiaException {
		
	}

	@Override
	protected void buildActionListForPlan(ActionQueue queue, BuildTaskSet tasks)
			throws Exception {
		buildActionListForPart(queue, productC, tasks);
	}

	public ElementC expectLoneCPart() {
		return productC;
	}
	
}
