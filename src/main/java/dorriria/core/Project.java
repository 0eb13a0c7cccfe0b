/*
 * Base for a project of one configured element. Name, version, configuration and directory lookups
 * are delegated to the ElementC and its element, and subclasses supply the build mode.
 */
package dorriria.core;

import dorriria.core.conf.ConfMap;
import dorriria.core.impl.BuildMode;
import dorriria.core.impl.Version;

import java.io.File;

public abstract class Project {

	final protected ElementC elementC;

	protected Project(ElementC cElement) { 
		this.elementC = cElement;
	}
	
	public Element getPart() {
		return elementC.element;
	}
	
	public ConfMap getConfiguration() {
		return elementC.getConfiguration();
	}
	
	public ConfMap getConfigurationSelected() {
		return elementC.getConfigurationSelected();
	}


	public abstract BuildMode mode();

	public ElementC getCPart() {
		return elementC;
	}

	public String getName() {
		return getPart().getName();
	}

	public Version getVersion() {
		return getPart().getVersion();
	}
	
	/**
	 * The path is resolved relative to the element's project directory.
	 */
	public File getProjectFile(String path) {
		return new File( getPart().getProjectDirectory(), path);
	}
	/**
	 * Tells if this part is built already, i.e. its release file exists.
	 */
	public boolean isBuilt() {
		return elementC.getReleaseFile().exists();
	}

	@Override
	public String toString() {
		// Produces the mode code, the element key and the configuration, separated by spaces.
		return mode().code+" "+getPart().key+" "+getConfiguration();
	}

}
