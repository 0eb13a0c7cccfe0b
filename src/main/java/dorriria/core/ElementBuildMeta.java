/*
 * Base for an element's build descriptor: subclasses give its MetaType, validation and build
 * dependencies over a shared MetaDir. init parses the XML and then checks it, which expectBuildXml
 * needs done beforehand.
 */
package dorriria.core;

import dorriria.base.DorriRiaException;
import dorriria.base.MetaType;
import dorriria.core.impl.ConfKey;
import dorriria.xml.CmnXml;

import java.util.Map;

public abstract class ElementBuildMeta {
	public final MetaDir metaDir;
	public ElementBuildMeta(MetaDir metaDir) {
		this.metaDir = metaDir;
		assert metaDir != null;
	}
	public abstract void check() throws DorriRiaException;
	public abstract MetaType getMetaType();
	public abstract Map<Object, ? extends CmnXml.SelectBuildPlugin> getBuildDependencies(ConfKey configurationKey) throws DorriRiaException;

	public CmnXml.DorriRiaRoot getBuildXml() throws DorriRiaException {
		return metaDir.getXml(getMetaType());
	}
	public CmnXml.DorriRiaRoot expectBuildXml() {
		return metaDir.expectXmlAlreadyParsed(getMetaType());
	}
	public Map<Object, ? extends CmnXml.SelectBuildPlugin> getBuildDependencies() throws DorriRiaException {
		// Passes a null configuration key to the subclass.
		return getBuildDependencies(null);
	}
	public void init() throws DorriRiaException {
		metaDir.getXml(getMetaType());
		check();
	}
}
