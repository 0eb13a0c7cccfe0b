/*
 * Holds the artifact files of one named input and yields a single file from them, merging several
 * directories into a fresh temporary directory when needed; the key appears only in error
 * messages.
 */
package dorriria.core.impl;

import dorriria.api.IInput;
import dorriria.api.plugin.BuildPluginProblem;
import dorriria.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public class Input
implements IInput
{
	final String key; //for diagnostics only
	final Collection<File> artifacts;

	public Input(String key,Collection<File> artifacts)
	{
		this.key=key;
		this.artifacts=artifacts;
	}

	public Collection<File> getArtifacts()
	{
		return artifacts;
	}

	/**
	 * With anything but one artifact, all must be directories, and they are merge-copied in
	 * iteration order into a new temp directory. An empty collection passes the directory check
	 * and yields an empty temp directory.
	 */
	public File expectLoneArtifact()
		throws BuildPluginProblem
	{
		if(artifacts.size()!=1){
			boolean directories=true;
			for(File f:artifacts){
				if(!f.isDirectory()){
					directories=false;
					break;
				}
			}
			if(directories){
				try {
					File dir=FileUtil.createTempDirectory();
					for(File f:artifacts){
						FileUtil.mergeCopy(f,dir);
					}
					return dir;
				} catch(IOException e){
					throw new BuildPluginProblem("Expected single artifact in input '"+key+"', got  "+artifacts.size()+". Could not combine: "+e.getMessage()); 
				}
			} else {
				throw new BuildPluginProblem("Expected single artifact in input '"+key+"', got  "+artifacts.size());
			}
		} else {
			return artifacts.iterator().next();
		}
	}

}
