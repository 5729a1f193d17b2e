/*
 * Describes one optional add-on download and installs, removes or checks it. The installed version
 * is kept in launcher settings under "version_" plus the id, where 0 means not installed and a
 * value below the offered version means an update exists. Files whose id starts with
 * "resourcepack_" go into the resourcepacks folder and are made the active texture pack on a first
 * install.
 */
package org.norredex.launcher.download;

import java.io.File;
import java.net.MalformedURLException;

import org.norredex.launcher.LauncherSettings;
import org.norredex.launcher.LoginThread;
import org.norredex.launcher.MinecraftOptionsHelper;
import org.norredex.launcher.WorkingDirectory;

public class ExtraDownload {

    String id;
    String name;
    String desc;
    String url;
    int version;
    String fileName;

    public ExtraDownload(String id, String name, String desc, String url, String fileName, String version) {
        this.id = id;
        this.name = name;
        this.desc = desc;
        this.url = url;
        this.fileName = fileName;
        // A version string that is not an integer throws NumberFormatException here.
        this.version = Integer.parseInt(version);
    }

    public String getDescription() {
        return this.desc;
    }

    public String getName() {
        return this.name;
    }

    public String getURL() {
        return this.url;
    }

    public int getVersion() {
        return this.version;
    }

    public File getOutFile() {
        if (id.startsWith("resourcepack_")) {
            return new File(WorkingDirectory.getWorkingDirectory(), "resourcepacks" + File.separator + this.fileName);
        } else {
            return new File(WorkingDirectory.getWorkingDirectory(), this.fileName);
        }
    }

    /**
     * The download runs synchronously on the calling thread; Download.run catches its own
     * exceptions, so the version is recorded and true returned whatever the transfer's outcome.
     */
    public boolean install(boolean isUpdate, LoginThread thread) throws MalformedURLException {
        File outFile = getOutFile();
        if (!outFile.getParentFile().exists()) {
            outFile.getParentFile().mkdirs();
        }
        Download download = new Download(getURL(), outFile.getAbsolutePath());
        download.setListener(thread);
        download.run();
        LauncherSettings.getInstance().setInteger("version_" + id, getVersion());
        // The pack is activated only on a fresh install, so an update keeps whatever pack the user
        // chose.
        if ((!isUpdate) && (this.id.startsWith("resourcepack_"))) {
            MinecraftOptionsHelper.setActiveTexturePack(getFileName());
        }
        return true;
    }

    private String getFileName() {
        return fileName;
    }

    public boolean remove() {
        File outFile = getOutFile();
        if (outFile.exists()) {
            outFile.delete();
        }
        // The stored version is reset to 0 whether or not the delete succeeded, which makes
        // isInstalled return false.
        LauncherSettings.getInstance().setInteger("version_" + id, 0);
        return true;

    }

    public boolean isInstalled() {
        return getLocalVersion() > 0;
    }

    public int getLocalVersion() {
        return LauncherSettings.getInstance().getInt("version_" + id);
    }

    public boolean hasUpdate() {
        return getLocalVersion() < version;
    }

    public String getID() {
        return id;
    }
}
