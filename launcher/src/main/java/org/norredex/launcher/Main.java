/*
 * Starts the launcher: it reads the command-line switches into static settings of
 * WorkingDirectory, VersionHandler and GameProcess, prints a ready marker, then shows the launcher
 * window. checkLoaderVersion keeps the loader jar next to the launcher jar in step with the hash
 * loaded by VersionHandler. It does anything only after VersionHandler.loadVersions has filled its
 * maps.
 */
package org.norredex.launcher;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.JOptionPane;

import org.norredex.launcher.download.Download;
import org.norredex.util.UpdateUtils;

public class Main {

    public static void main(String[] args) {
        // Switches are applied first, so portable mode and a custom URL are already set when the
        // launcher instance is created and shown.
        handleArgs(args);
        // the loader waits for this line before it exits
        System.out.println("OK_OK");
        Launcher.getInstance().show();
    }

    static void handleArgs(String[] args) {
        for (int i = 0; i < args.length; i++) {
            // Only --portable is matched ignoring case. --url and --preferipv4 must be written
            // exactly, and any other argument is ignored.
            if (args[i].equalsIgnoreCase("--portable")) {
                WorkingDirectory.setPortable(true);
                System.setProperty("norredexPortable", "true");
            } else if (args[i].equals("--url") && i + 1 < args.length) {
                i++;
                VersionHandler.launcherURL = args[i].replaceAll("'|\"", "");
                System.out.println("Using custom launcher url '" + VersionHandler.launcherURL + "'");
            } else if (args[i].equals("--preferipv4")) {
                GameProcess.preferIPV4 = true;
            }
        }
    }

    /**
     * Updates craftlandloader.jar beside launcher.jar when launcherversion.php names a loader
     * and the local one is missing or differs. A failure is reported, not fatal.
     */
    public static void checkLoaderVersion() {
        String loader = VersionHandler.getURL("loader");
        String hash = VersionHandler.getHash("loader");
        // Without a loader URL and hash, which is the case before loadVersions has run, nothing is
        // checked.
        if (loader.isEmpty() || hash.isEmpty()) {
            return;
        }
        File loaderFile = new File(WorkingDirectory.getJarDirectory(), "craftlandloader.jar");
        if (loaderFile.exists() && UpdateUtils.getFileMD5(loaderFile).equals(hash)) {
            return;
        }
        // download beside it first, so a failed download leaves the old loader in place
        File newFile = new File(loaderFile.getPath() + ".new");
        try {
            Download download = new Download(loader, newFile.getAbsolutePath());
            download.load();
            // A download that produced no file, or a file whose MD5 differs from the expected
            // hash, is handled like any other failure.
            if (!newFile.exists() || !UpdateUtils.getFileMD5(newFile).equals(hash)) {
                throw new IOException("Checksum mismatch for craftlandloader.jar");
            }
            Files.move(newFile.toPath(), loaderFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            e.printStackTrace();
            // The partial .new file is removed so the next start downloads it again. The old
            // loader stays untouched.
            newFile.delete();
            JOptionPane.showMessageDialog(null, "Failed updating craftlandloader.jar\n" +
                    "The launcher still works, but the loader could not be updated", "An error occured", JOptionPane.ERROR_MESSAGE);
        }
    }
}
