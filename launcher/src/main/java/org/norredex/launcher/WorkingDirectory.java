/*
 * Chooses the folders the launcher works in from the OS and a static portable flag. The data
 * folder is either a norredex folder beside the running jar or sits in the platform's per-user
 * location, and the same lookup also gives the stock Minecraft folder. The portable flag affects
 * only calls made after it is set.
 */
package org.norredex.launcher;

import java.io.File;

public class WorkingDirectory {

    public enum OS {
        linux, solaris, windows, macos, unknown
    }

    private static boolean portable = false;

    public static void setPortable(boolean portable) {
        WorkingDirectory.portable = portable;
    }

    public static File getWorkingDirectory() {
        // The folder is created on each call when absent. A failed mkdirs is not reported, so the
        // returned folder may still not exist.
        File dir = portable ? new File(getJarDirectory(), "norredex") : getDirectory(".norredex", "norredex");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File getVanillaWorkingDirectory() {
        return getDirectory(".minecraft", "minecraft");
    }

    private static File getDirectory(String name, String macName) {
        String userHome = System.getProperty("user.home", ".");
        switch (getPlatform()) {
            case windows:
                // Without APPDATA, Windows falls back to the user home folder.
                String appData = System.getenv("APPDATA");
                return new File(appData != null ? appData : userHome, name);
            case macos:
                // On macOS the folder name has no leading dot and sits under Library/Application
                // Support.
                return new File(userHome, "Library/Application Support/" + macName);
            default:
                return new File(userHome, name);
        }
    }

    /** The folder of the program's own jar (lib/, where craftlandloader.jar and launcher.jar live). */
    static File getJarDirectory() {
        try {
            // If the code source cannot be turned into a file path, the current directory is used
            // instead.
            return new File(WorkingDirectory.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
        } catch (Exception e) {
            return new File(".").getAbsoluteFile();
        }
    }

    public static OS getPlatform() {
        String osName = System.getProperty("os.name").toLowerCase();
        // The checks run in this order, so a name that matches several words gets the first match.
        if (osName.contains("win")) return OS.windows;
        if (osName.contains("mac")) return OS.macos;
        if (osName.contains("solaris") || osName.contains("sunos")) return OS.solaris;
        if (osName.contains("linux") || osName.contains("unix")) return OS.linux;
        return OS.unknown;
    }
}
