/*
 * Picks the LWJGL package by operating system. Before the package counts as up to date, it also
 * checks that the LWJGL jars and native libraries are present. On old Apple Java it removes
 * liblwjgl.dylib after extraction and treats that file's presence as a reason to update.
 */
package org.norredex.launcher.updater;

import java.io.File;
import java.io.IOException;

import org.norredex.launcher.Launcher;
import org.norredex.launcher.LoginThread;
import org.norredex.launcher.WorkingDirectory;
import org.norredex.launcher.exception.UpdateFailedException;
import org.norredex.util.UpdateUtils;

/**
 * This is a wrapper for lwjgl to change the file to download depending on the os. 
 *
 */
public class UpdateFileLWJGL extends UpdateFile{

	public UpdateFileLWJGL() {
		// name is reassigned after super, so lookups use the OS-specific name while the local zip
		// and version file paths keep "lwjgl".
		super("lwjgl", null);
		String osName = System.getProperty("os.name").toLowerCase();
		// Matching is by substring of the lowercased os.name, tested in the order shown; anything
		// unmatched falls back to the Linux package.
		if(osName.contains("win"))
			name = "win_lwjgl";
		else if(osName.contains("mac"))
			name = Launcher.isOldAppleJAVA ? "mac_16_lwjgl" : "mac_lwjgl";
		else if(osName.contains("solaris") || osName.contains("sunos"))
			name = "sun_lwjgl";
		else
			name = "linux_lwjgl";
	}

	@Override
	public void extract(LoginThread loginThread) throws IOException, UpdateFailedException {
		super.extract(loginThread);
		if (Launcher.isOldAppleJAVA) {
			File natives = new File(GameUpdater.binDir, "natives");
			if (natives.isDirectory()) {
				File newLib = new File(natives, "liblwjgl.dylib");
				if (newLib.exists())
					newLib.delete();
			}
		}
	}

	@Override
	public boolean needsUpdate() throws Exception {
		if(super.needsUpdate())
			return true;
		if (!GameUpdater.updateDir.exists()) 
			return true;
		if (!GameUpdater.binDir.exists()) 
			return true;
		File nativesDir = new File(GameUpdater.binDir, "natives");
		if (!nativesDir.exists()) 
			return true;
		// A plain file named natives is deleted so that extraction can create the directory.
		if (!nativesDir.isDirectory()) {
			nativesDir.delete();
			return true;
		}
		File lwjglJar = new File(GameUpdater.binDir, "lwjgl.jar");
		File jinputJar = new File(GameUpdater.binDir, "jinput.jar");
		File lwjglUtilJar = new File(GameUpdater.binDir, "lwjgl_util.jar");
		File[] files = {lwjglJar, jinputJar, lwjglUtilJar };

		for (int i = 0; i < files.length ; i++) {
			if (!files[i].exists())
				return true;
			// Each jar must exist and pass the zip integrity check; the first failure returns
			// true.
			if (!UpdateUtils.validateZipFileIntegrity(files[i]))
				return true;
		}
		if (Launcher.isOldAppleJAVA) {
			File newLib = new File(nativesDir, "liblwjgl.dylib");
			if (newLib.exists())
				return true;
		}
		// On Windows, both lwjgl.dll and lwjgl64.dll must exist as regular files.
		if (WorkingDirectory.getPlatform() == WorkingDirectory.OS.windows) {
			File dllFile = new File(nativesDir, "lwjgl.dll");
			if (!dllFile.isFile())
				return true;

			dllFile = new File(nativesDir, "lwjgl64.dll");
			if (!dllFile.isFile())
				return true;
		}
		return false;
	}
}
