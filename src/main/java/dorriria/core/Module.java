/*
 * Represents a module element on the shared Element base, with its module meta, project and
 * release, and adds views of the parsed module XML. During construction it also loads an optional
 * build plugin through the compatibility layer that matches the plugin file's declared version.
 * Accessors narrow the base's META, PROJECT and project helper types to their module variants.
 */
package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.base.DorriRiaException;
import dorriria.base.MetaType;
import dorriria.compat.IBuildPlugin;
import dorriria.core.conf.ConfMap;
import dorriria.core.impl.ConfKey;
import dorriria.core.impl.KeyE;
import dorriria.version.DorriRiaVersion;
import dorriria.xml.ModXml;

import java.io.File;

import org.simpleframework.xml.core.PersistenceException;

/**
 * DorriRia module element, loaded from its meta directory.
 *
 */
public class Module extends Element {

	/**
	 * Builder to call if this element has been configured as the source of a build plugin.
	 */
	
	final IBuildPlugin buildPlugin = getBuildPlugin();
	
	public Module(DorriRia dorriria, KeyE key, ModuleMeta meta, ModuleProject project, ModuleRelease release) throws DorriRiaException {

		super(dorriria, key, meta, project, release, DorriRiaContextOfXml.Type.module);
		
	}

	/**
	 * Runs as a field initializer after the Element constructor has set META and key. External
	 * metas, and directories without a plugin file, give null, meaning the module is not a plugin.
	 * Simple XML persistence errors become configuration problems; other failures are wrapped
	 * together with the key.
	 */
	private IBuildPlugin getBuildPlugin() throws DorriRiaException {
		
		if (META.isExternal())return null;
		
        final File pluginFile = META.getMetaDir().getFile(MetaType.BUILD_PLUGIN);
		
		DorriRiaVersion v = META.getMetaDir().readXmlVersion(pluginFile);
		
		if (v==null)return null;
        
		try {
			return dorriria.getCompatability(v).getPlugin(pluginFile);
		} catch (PersistenceException e) {
			throw DorriRiaException.newConfProblem("Could not parse build plugin.\n[Simple Xml Exception Message] "+e.getMessage());
		} catch (Exception e) {
			throw DorriRiaException.wrapException("Could not load build plugin: "+key, e);
		}
		
	}
	
	@Override
	public ModuleMeta getMETA() {
		return (ModuleMeta) super.getMETA();
	}
	
	public ModuleProject getProject() {
		return (ModuleProject) PROJECT;
	}

	@Override
	public ModuleC newCElement(ConfKey subKey, ConfMap confSelected) {
		return new ModuleC(this, subKey, confSelected);
	}

	@Override
	public ModuleC getCPart(ConfKey subKey) throws DorriRiaException {
		return (ModuleC) super.getCPart(subKey);
	}

	@Override
	public ModuleProjectHelper newProjectHelper() throws DorriRiaException {
		return new ModuleProjectHelper(this);		
	}
	
	@Override
	public ModuleProjectHelper getProjectHelper() {
		return (ModuleProjectHelper) super.getProjectHelper();
	}
	
	@Override
	public ElementType getType() {
		return ElementType.module;
	}

	public boolean isPlugin() {
		return this.buildPlugin!=null;
	}

	public Iterable<ModXml.Dependency> getDependenciesXml() {
		return this.getMETA().expectMainXml().dependencies.list;
	}
	
	/**
	 * Returns the same list as getDependenciesXml.
	 */
	public Iterable<ModXml.Dependency> xmlOfModuleDependencies() {
		return this.getMETA().expectMainXml().dependencies.list;
	}
	
	public Iterable<ModXml.Product> xmlOfProductDependencies() {
		return this.getMETA().expectMainXml().dependencies.products;
	}
	
	/**
	 * The first system dependency named java.jre that has a tag supplies the version; otherwise
	 * "1.6" is returned.
	 */
	public String getJavaVersion() {
		
		final String NAME = "java.jre";
		
		for (ModXml.System d : getMETA().expectMainXml().dependencies.systems) {
			if (NAME.equals(d.name)&&d.tag!=null) {
				return d.tag;
			}
		}
		
		return "1.6";
		
	}


}
