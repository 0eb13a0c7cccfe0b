/*
 * Product release held as one file. That file is the artifact's only root and also the target of
 * its WorkMarker, and the product build copies its assembled output there.
 */
package dorriria.core;

import dorriria.core.util.WorkMarker;

import java.io.File;

public class ProductReleaseArtifact extends ElementReleaseArtifact implements Artifact.Product {

	final public File artifactFile;

	public ProductReleaseArtifact(ProductC productC, String artifact, File file) {
		super(productC, artifact, new WorkMarker(file));
		this.artifactFile = file;
	}

	@Override
	public File[] getRoots() {
		return new File[] { artifactFile };
	}
	
}
