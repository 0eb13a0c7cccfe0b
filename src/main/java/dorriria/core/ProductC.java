/*
 * Configured product. It holds a dependency set set from outside through setDependencies, and
 * derives release files and names from the product's metadata and selected configuration. Releases
 * come from the artifacts declared in the product's main XML, each with a file in the product's
 * release directory. newBuildProject ties this configuration to a ProductBuildProject.
 */
package dorriria.core;

import dorriria.api.common.Scope;
import dorriria.core.conf.ConfMap;
import dorriria.core.impl.ConfKey;
import dorriria.xml.PrdXml;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProductC extends ElementC<Product, Artifact.Product> {

	private ProductDeps dependencies;

	public ProductC(Product product, ConfKey subKey, ConfMap confSelected) {
		super(product, subKey, confSelected);
	}

	public Product getProduct() {
		return element;
	}

	public BuildProject newBuildProject() {
		return new ProductBuildProject(this);
	}

	@Override
	public ProductDeps getDependencies(Scope scope) {
		// The scope is ignored, so every scope sees the same set; it stays null until
		// setDependencies is called.
		return dependencies;
	}

	@Override
	public ProductReleaseArtifact getRelease(String artifact) {
		// Returns null for an unknown artifact name. The cast assumes the release map holds
		// ProductReleaseArtifact values.
		return (ProductReleaseArtifact)getReleases().get(artifact);
	}
	
	public ProductDeps getDependencies() {
		return getDependencies(Scope.MAIN);
	}

	@Override
	public WorkspaceElementProject newEclipseProject() {
		return new WorkspaceElementProject(this) {
			
		};
	}

	public void setDependencies(ProductDeps dependencies) {
		this.dependencies = dependencies;
	}

	public String getReleaseFileName(String artifact) {
		return element.getMETA().getArtifactName(key.ekey.version, artifact, getConfigurationSelected());
	}


	@Override
	public File getReleaseFile() {
		// If no release carries the default artifact name, getRelease returns null and reading
		// artifactFile throws.
		return getRelease(element.getMETA().getDefaultArtifact()).artifactFile;
	}

	@Override
	public List<ProductReleaseArtifact> listReleases() {

		final PrdXml.DorririaProduct meta = (PrdXml.DorririaProduct)getProduct().getMETA().expectMainXml();
		final List<ProductReleaseArtifact> r = new ArrayList<ProductReleaseArtifact>(meta.artifacts.size());

		for ( PrdXml.Artifact a : meta.artifacts ) {
			// The name depends on version, artifact and selected configuration, so the
			// configurations of one product get separate files in the same release directory.
			final String filename= element.getMETA().expectArtifactName(key.ekey.version, a.name, getConfigurationSelected());
			final File file = new File(element.getReleaseDirectory(), filename);

			r.add( new ProductReleaseArtifact(this, a.name, file));
		}

		return r;
	}

}
