/*
 * Metadata a product offers for naming its release files: a file name for each version, artifact
 * and configuration, plus the name of the default artifact.
 */
package dorriria.core;

import dorriria.core.conf.ConfMap;
import dorriria.core.impl.Version;

public interface ProductMeta extends ElementMeta {
	
	String expectArtifactName(Version version, String string, ConfMap conf);

	String getArtifactName(Version version, String string, ConfMap conf);

	String getDefaultArtifact();

}
