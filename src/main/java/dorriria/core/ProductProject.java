/*
 * Project directory whose metadata is product build metadata. getMETA narrows the stored META with
 * a cast that throws for any other ElementBuildMeta.
 */
package dorriria.core;

import java.io.File;

public class ProductProject extends ElementProject  {

	public ProductProject(ElementBuildMeta META, File dir) {
		super(META, dir);
	}

	public ProductBuildMeta getMETA() {
		return (ProductBuildMeta) META;
	}
	

}
