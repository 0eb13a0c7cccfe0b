/*
 * Module metadata contract: it gives the required main module XML and the main dependency
 * selections with their sources, and creates module release artifacts for compiled modules.
 */
package dorriria.core;

import dorriria.api.common.Scope;
import dorriria.base.DorriRiaException;
import dorriria.xml.CmnXml;
import dorriria.xml.ModXml;

import java.io.File;

public interface ModuleMeta extends ElementMeta {
  ModXml.DorririaModule expectMainXml();
  
  Artifact.Module newModuleRelease(final ModuleC compiled, final String scope, String artifact, Scope artifactScope, File releaseDir);

  Iterable<? extends CmnXml.SelectWithSource> getMainDependencies() throws DorriRiaException;

}
