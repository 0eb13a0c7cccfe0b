/*
 * Builds a product's release files from its assembly description: a visitor turns the description
 * into a tree of ArtifactGenerator nodes, and buildRun assembles one tree per release artifact.
 * Each tree must yield exactly one file, which is copied to that release's file. Groups,
 * assemblers, other products' releases and module selections each become their own kind of node. A
 * node keeps its result after the first assemble call, so repeated calls on the same node do not
 * repeat the work. releaseLastModified reports the newest modification time found under any
 * release root.
 */
package dorriria.core;

import dorriria.api.IAssemblerArgument;
import dorriria.api.IEBuild;
import dorriria.api.IInputMap;
import dorriria.api.common.IElementKey;
import dorriria.api.log.ILogger;
import dorriria.api.plugin.BuildPluginException;
import dorriria.api.plugin.IPropertyMap;
import dorriria.base.DorriRiaException;
import dorriria.core.impl.Exclude;
import dorriria.core.impl.Input;
import dorriria.core.impl.InputMap;
import dorriria.util.CollectionUtil;
import dorriria.util.FileUtil;
import dorriria.xml.PrdXml;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ProductBuildProject extends BuildProject {

	private final DorriRia dorriria;

	private final Product product; 

	private final ProductC productC;

	private final ProductBuildMeta.AssemblyVisitor<ArtifactGenerator> generatorFactory;

	public ProductBuildProject(ProductC elementC) {
		super(elementC);
		this.productC = elementC;
		this.product = elementC.element;
		this.dorriria = product.dorriria;

		final ProductProjectHelper phelper = product.getProjectHelper();
		final DorriRiaContextOfXml context = phelper.contextOfBuild;

		ProductBuildMeta meta = product.getProject().getMETA();
		// Each visit method receives the generators already built for the element's members or
		// inputs, so the tree is built from the leaves up.
		this.generatorFactory = meta.new AssemblyVisitor<ProductBuildProject.ArtifactGenerator>(this.getConfiguration()) {

			@Override
			ArtifactGenerator visitGroup(String path, PrdXml.AssemblyGroup group,
					List<ArtifactGenerator> members) {

				// Any other size, including zero, becomes a group.
				if ( members.size()==1 ) // a lone member needs no group
					return members.get(0);
				else
					return new AssemblyGroup(path, members);
			}

			@Override
			ArtifactGenerator visitAssembler(String path, PrdXml.Assembler target, Map<String, ArtifactGenerator> inputs) throws DorriRiaException {

				// The assembler's plugin definition is found by its path in the product's build
				// context and instantiated against this product's configuration.
				final AssemblerDef adef = (AssemblerDef) context.expectBuildPluginDefByLocalKey(path);
				final AssemblerInstance ainstance = adef.instantiate(productC.getConfiguration());

				return new AssemblerGenerator(path, ainstance, inputs);
			}

			@Override
			ArtifactGenerator visitProduct(String path, PrdXml.Product component) throws DorriRiaException {
				final ProductDeps deps = productC.getDependencies();

				// The dependency must already be registered in ProductDeps under this same path;
				// its product supplies the release for the named artifact.
				final ProductDeps.ProductDep dep = deps.products.get(path); 
				final ProductReleaseArtifact release =
						(ProductReleaseArtifact)dep.productC.expectRelease(dep.artifact);

				return new ComponentSelect(path, release);
			}
			@Override
			ArtifactGenerator visitModuleSelection(String path, PrdXml.ModuleSelection ms) throws DorriRiaException {

				final Exclude excludes = Exclude.newExclude(ms.excludes);

				final ProductDeps deps = productC.getDependencies();
				final ProductDeps.ModuleSelectionDep dep = deps.moduleSelections.get(path); 

				// The attribute may list several types separated by commas; for example "jar,zip"
				// gives two types. The files are gathered here, while the tree is built, not later
				// in assemble.
				final String[] artifactTypes = ms.artifact.split(",");
				final Collection<File> artifacts = dep.getArtifacts(excludes, artifactTypes);

				return new ModuleSelectionInstance(path, artifacts);
			}
		};

	}

	@Override
	public long releaseLastModified() {
		// Starting at Long.MIN_VALUE means a product with no releases or no roots reports that
		// value, not zero. Each root counts with its deep last-modified time.
		long lastModified = Long.MIN_VALUE;

		for ( Artifact release : productC.getReleases().values()) {
			for ( File f : release.getRoots() ) 
				lastModified = Math.max(lastModified, FileUtil.deepLastModified(f));
		}
		return lastModified;
	}

	@Override
	public void buildRun() throws DorriRiaException {
		for ( String artifact : productC.getReleases().keySet() ) {

			ProductReleaseArtifact release = productC.getRelease(artifact);

			// The release's artifact name selects the node from which the assembly tree is built.
			final ArtifactGenerator releaseGenerator = generatorFactory.go(artifact);

			Collection<File> artifacts;
			try {
				artifacts = releaseGenerator.assemble(dorriria);

			} catch ( DorriRiaException e ) {
				throw DorriRiaException.wrapException("Problem with product assembly of artifact '"+artifact+"' of '"+productC.key+"'", e);
			}

			// A root group that yields two files, or an assembler that returns none, is a
			// configuration problem.
			if ( artifacts.size()!=1 )
				throw DorriRiaException.newConfProblem(
						"Expected single artifact from release "+artifact+", got "+artifacts.size());

			File file = artifacts.iterator().next();

			ILogger logger = dorriria.logger;
			logger.log("releasing '"+artifact+"'");

			logger.log( "    "+dorriria.formatAsDisplayPath(file) );
			logger.log( " -> "+dorriria.formatAsDisplayPath(release.artifactFile) );

			try {
				// The assembled file, usually under the intermediate directory, is copied to the
				// release location.
				FileUtil.copy(file, release.artifactFile);
			} catch (IOException e) {
				throw DorriRiaException.newInternalError("Problem copying release", e);
			}
		}
	}
	/**
	 * Base node of the assembly tree. Each node has a path within the assembly and an output
	 * directory named by that path under the project's intermediate directory.
	 */
	abstract class ArtifactGenerator {

		protected final String path;

		private final File outputDir;
		public ArtifactGenerator(String path) {
			this.path = path;

			this.outputDir = new File(ProductBuildProject.this.getIntermediateDirectory(), path);
		}
		/**
		 * Runs assemble_ once and keeps the result for later calls. A null result is not kept, so
		 * assemble_ would run again.
		 */
		final Collection<File> assemble(DorriRia dorriria) throws DorriRiaException {

			if ( this.artifacts==null)
				artifacts = assemble_(dorriria);

			return artifacts;
		}

		abstract Collection<File> assemble_(DorriRia dorriria) throws DorriRiaException;

		private Collection<File> artifacts = null;

		/**
		 * The directory and its parents are created only when asked for, so nodes that never write
		 * output leave no empty directories.
		 */
		public File useOutputDir() {

			this.outputDir.mkdirs();
			return this.outputDir;
		}

		public String toString() {
			return path + " - " + getClass().getSimpleName();
		}

	}

	class AssemblyGroup extends ArtifactGenerator {

		final List<ArtifactGenerator> generators;
		AssemblyGroup(String path, List<ArtifactGenerator> generators) {
			super(path);
			this.generators = generators;
		}

		/**
		 * Member outputs are joined in list order, and duplicates are kept.
		 */
		public Collection<File> assemble_(DorriRia dorriria) throws DorriRiaException {
			final Collection<File> r = new ArrayList<File>(generators.size());
			for ( final ArtifactGenerator g : generators ) {
				r.addAll(g.assemble(dorriria));
			}
			return r;
		}
	}

	class AssemblerGenerator extends ArtifactGenerator {

		final AssemblerInstance instance;
		final Map<String, ArtifactGenerator> inputGenerators;
		public AssemblerGenerator(String path, AssemblerInstance instance, Map<String, ArtifactGenerator> inputGenerators) throws DorriRiaException {
			super(path);
			this.instance = instance;
			this.inputGenerators = inputGenerators;
		}

		@Override
		public Collection<File> assemble_(final DorriRia dorriria) throws DorriRiaException {

			// Every input node is assembled before this assembler runs. Its files are bound under
			// the key the assembly description used, so the assembler reads them by that name.
			final InputMap inputs = new InputMap();
			for ( String key : this.inputGenerators.keySet() ) {
				final ArtifactGenerator generator = inputGenerators.get(key);
				final Collection<File> a = generator.assemble(dorriria);
				inputs.put( key, new Input(key, a) );
			}

			IAssemblerArgument arg =
					new IAssemblerArgument(){

				@Override
				public IEBuild getDorriRia() {
					return dorriria;
				}

				@Override
				public ILogger getLogger() {
					// Each call creates a new sub-logger named after the assembler instance's key.
					return dorriria.logger.newSubLogger("Assembler/"+instance.key);
				}

				@Override
				public IPropertyMap getPropertyMap() {
					return instance.properties;
				}
				@Override
				public IInputMap getInputMap() {
					return inputs;
				}

				@Override
				public File getOutputDirectory() {

					// Creates the output directory as a side effect.
					return AssemblerGenerator.this.useOutputDir();
				}

				@Override
				public Date getLastCommitDate() {
					return product.getLastCommitDate();
				}

				@Override
				public IElementKey getProductKey() {
					return product.key;
				}
				
				@Override
				public String getReleaseFileName() {
					return productC.getReleaseFileName(path);
				}
			};


			// log the properties
			final IPropertyMap props = arg.getPropertyMap();
			final ILogger logger = arg.getLogger();
			logger.prime();
			logger.setProvisionalHeading("Properties");

			// Each property is logged as one indented "key: value" line before the assembler runs.
			for ( String k : props.listKeys() ) {
				final Object v = props.get(k);
				logger.log("    "+k+": "+v);
			}

			try {
				// Plugin failures are wrapped with the target's path, while a DorriRiaException
				// passes through unchanged.
				return instance.assembler.assemble(arg);
			} catch (BuildPluginException e) {
				throw DorriRiaException.newPluginProblem("Unable to assemble target or subtarget '"+path+"'", e);
			}
		}

		public String toString() {
			return path + " - AssemblerGenerator - " + instance.getClass().getSimpleName();
		}


	}

	/**
	 * Leaf node holding files gathered when the tree was built; assemble_ just returns them.
	 */
	class ModuleSelectionInstance extends ArtifactGenerator {

		public ModuleSelectionInstance(String path, Collection<File> artifacts) {
			super(path);
			this.artifacts = artifacts;
		}

		final Collection<File> artifacts;

		@Override
		Collection<File> assemble_(DorriRia dorriria) {
			return artifacts;
		}

	}

	/**
	 * Leaf node for another product's release: it yields that release's file as a one-element
	 * list. A null release is rejected at construction.
	 */
	class ComponentSelect extends ArtifactGenerator { 

		final ProductReleaseArtifact release;

		ComponentSelect(String path, ProductReleaseArtifact release) {
			super(path);
			this.release = release;

			if ( release==null)
				throw new NullPointerException();
		}

		@Override
		Collection<File> assemble_(DorriRia dorriria) throws DorriRiaException {

			return CollectionUtil.<File>singletonList( release.artifactFile );
		}
	}

}
