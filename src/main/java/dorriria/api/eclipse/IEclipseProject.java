package dorriria.api.eclipse;

import java.io.IOException;

/**
 * The Eclipse project of a workspace module; natures, build commands and settings are written
 * when the setup ends.
 */
public interface IEclipseProject
{
	public void addNature(String nature);

	public void addBuildCommand(String builder);

	/**
	 * Sets the value only if the settings file does not hold the key yet.
	 */
	public void suggestSetting(String file, String key, String value) throws IOException;

	public void setSetting(String file, String key, String value) throws IOException;

	public String getSetting(String file, String key) throws IOException;
}
