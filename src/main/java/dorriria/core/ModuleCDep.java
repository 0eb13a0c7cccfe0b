/*
 * Pairs a module configuration with the Exclude rules for that dependency; exclude must be
 * non-null.
 */
package dorriria.core;

import dorriria.core.impl.Exclude;

public class ModuleCDep {

	public final ModuleC moduleC;
	public final Exclude exclude;

	public ModuleCDep(final ModuleC moduleC, final Exclude exclude) {
		this.moduleC = moduleC;
		this.exclude = exclude;
		assert exclude != null;
	}

}
