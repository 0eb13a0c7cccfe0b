/*
 * Gives an artifact's type, its file and the key of its element.
 */
package dorriria.api;

import dorriria.api.common.IElementKey;

import java.io.File;

public interface IArtifact
{
	public String getArtifactType();

	public File getFile();

	public IElementKey getKey();
}
