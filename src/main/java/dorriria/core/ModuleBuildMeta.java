/*
 * Supplies the module build meta type to ElementBuildMeta and exposes the build file's builders as
 * build dependencies.
 */
package dorriria.core;

import dorriria.base.DorriRiaException;
import dorriria.base.MetaType;
import dorriria.core.impl.ConfKey;
import dorriria.xml.ModXml;

import java.util.LinkedHashMap;
import java.util.Map;

public class ModuleBuildMeta extends ElementBuildMeta {
	
	public ModuleBuildMeta(MetaDir dir) {
		super(dir);
	}

	@Override
	public void check() throws DorriRiaException {
	}

	@Override
	public MetaType getMetaType() {
		return MetaType.MODULE_BUILD;
	}

	@Override
	public ModXml.DorririaModuleBuild expectBuildXml() {
		return (ModXml.DorririaModuleBuild) super.expectBuildXml();
	}

	/**
	 * subKey is ignored. Builders are keyed by their position 0, 1, 2 and so on in XML order,
	 * which the LinkedHashMap preserves.
	 */
	@Override
	public Map<Object,? extends ModXml.Builder> getBuildDependencies(final ConfKey subKey) throws DorriRiaException {

		Map<Object,ModXml.Builder> r = new LinkedHashMap<Object,ModXml.Builder>(expectBuildXml().builders.size());
		
		int i = 0;
		
		for (ModXml.Builder b : expectBuildXml().builders) {
			r.put(i++, b);
		}
		
		return r;
		
	}

}
