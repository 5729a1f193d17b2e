/*
 * Finds where the loader keeps its data. With the portable flag set, that is a norredex folder
 * beside the loader's jar or classes folder. Otherwise it is a per-system folder under APPDATA or
 * the user's home, with the system named from substrings of os.name, tested in order.
 */
package org.norredex.launcher.loader;

import java.io.File;

public class PlatformUtils
{
    public enum OS
    {
        linux, solaris, windows, macos, unknown
    }

    /**
     * Static and shared by every caller, so it must be set before getWorkingDirectory is called.
     */
    private static boolean portable = false;

    public static void setPortable(boolean portable)
    {
        PlatformUtils.portable = portable;
    }

    public static File getWorkingDirectory()
    {
        if (portable) {
            return new File(getLauncherDirectory(), "norredex");
        }
        String userHome = System.getProperty("user.home", ".");
        switch (getPlatform()) {
            case windows:
                String appData = System.getenv("APPDATA");
                // Falls back to the home folder when APPDATA is unset.
                return new File(appData != null ? appData : userHome, ".norredex");
            case macos:
                return new File(userHome, "Library/Application Support/norredex");
            default:
                return new File(userHome, ".norredex");
        }
    }

    public static File getLauncherDirectory()
    {
        try {
            // Returns the parent of MainLauncher's code location: the folder holding the jar, or
            // the folder above the classes folder. Any failure becomes an IllegalStateException.
            return new File(MainLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
        } catch (Exception e) {
            throw new IllegalStateException("Can't find the loader's folder", e);
        }
    }

    public static OS getPlatform()
    {
        String osName = System.getProperty("os.name").toLowerCase();
        if (osName.contains("win")) {
            return OS.windows;
        }
        if (osName.contains("mac")) {
            return OS.macos;
        }
        if (osName.contains("solaris") || osName.contains("sunos")) {
            return OS.solaris;
        }
        if (osName.contains("linux") || osName.contains("unix")) {
            return OS.linux;
        }
        return OS.unknown;
    }
}
