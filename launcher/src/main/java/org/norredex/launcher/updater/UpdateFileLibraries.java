/*
 * Tracks the libraries package. It needs an update when the base check says so, when the update or
 * bin directory is missing, or when any jar named in libraries is absent or fails the zip
 * integrity check.
 */
package org.norredex.launcher.updater;

import java.io.File;

import org.norredex.util.UpdateUtils;

public class UpdateFileLibraries extends UpdateFile{
	public static String[] libraries = {"guava-18.0.jar","gson-2.2.4.jar","trove-3.0.3.jar","commons-lang3-3.1.jar"};

	public UpdateFileLibraries(){
		super("libraries", null);
	}

	@Override
	public boolean needsUpdate() throws Exception {
		if(super.needsUpdate())
			return true;
		if (!GameUpdater.updateDir.exists()) 
			return true;
		if (!GameUpdater.binDir.exists()) 
			return true;
		for(String str: libraries){
			File libFile = new File(GameUpdater.binDir, str);
			if (!libFile.exists())
				return true;
			if (!UpdateUtils.validateZipFileIntegrity(libFile))
				return true;
		}
		return false;
	}
}
