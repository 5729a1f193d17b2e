/*
 * Downloads and unpacks the game's files into the launcher's working directory, reporting progress
 * through a LoginThread. init fills the static directories and UpdateFile objects that the other
 * methods read, so it must run first. Mod, preview, resources, LWJGL and library updates delegate
 * to those UpdateFile objects. Native sound libraries, a checksum-listed set of profile files and
 * the Minecraft asset set are fetched directly here. The previewmode setting picks between the
 * stable and preview game jar, and the reset methods delete files and call deleteVersion on the
 * update files.
 */
package org.norredex.launcher.updater;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.norredex.launcher.Launcher;
import org.norredex.launcher.LauncherSettings;
import org.norredex.launcher.LoginState;
import org.norredex.launcher.LoginThread;
import org.norredex.launcher.VersionHandler;
import org.norredex.launcher.WorkingDirectory;
import org.norredex.launcher.assets.AssetLoader;
import org.norredex.launcher.assets.Downloadable;
import org.norredex.launcher.download.Download;
import org.norredex.launcher.exception.MCNetworkException;
import org.norredex.launcher.exception.UnsupportedOSException;
import org.norredex.launcher.exception.UpdateFailedException;
import org.norredex.util.UpdateUtils;

public class GameUpdater {

    /**
     * Set by init from the working directory and still null before it runs.
     */
    public static File binDir = null;
    public static File updateDir = null;
    public static File resourcesDir = null;

    /**
     * Created by init and read directly by the static reset methods and getters below.
     */
    public static UpdateFile modUpdateFileStable = null;
    public static UpdateFile modUpdateFileTesting = null;
    public static UpdateFile resUpdateFile = null;
    public static UpdateFile lwjglUpdateFile = null;
    public static UpdateFile librariesUpdateFile = null;

    public static void init() {
        String norredexDir = WorkingDirectory.getWorkingDirectory().getPath();

        binDir = new File(norredexDir + File.separator + "bin");
        updateDir = new File(norredexDir + File.separator + "updateFolder");
        resourcesDir = new File(norredexDir + File.separator + "resources");

        modUpdateFileStable = new UpdateFile("mod", null);
        // rewriteOutput maps minecraft.jar to preview.jar, matching the file name getGameJar
        // returns in preview mode.
        modUpdateFileTesting = new UpdateFilePreview("preview", null).rewriteOutput("minecraft.jar", "preview.jar");

        resUpdateFile = new UpdateFile("resources", null);

        lwjglUpdateFile = new UpdateFileLWJGL();
        librariesUpdateFile = new UpdateFileLibraries();
    }

    /**
     * Chooses the native archive name from os.name and os.arch, lower-cased and checked in the
     * order Windows, Linux or Unix, then Mac. For example, os.name Windows 10 with os.arch amd64
     * gives natives_win64, and an arch string without 64 gives the 32-bit name. Any other OS
     * throws UnsupportedOSException.
     */
    private String getBassNativesName() throws UnsupportedOSException {
        String osName = System.getProperty("os.name").toLowerCase();
        String osArch = System.getProperty("os.arch").toLowerCase();
        String fname = null;

        if (osName.contains("win")) {
            if (osArch.contains("64"))
                fname = "natives_win64";
            else
                fname = "natives_win32";
        } else if (osName.contains("linux") || osName.contains("unix")) {
            if (osArch.contains("64"))
                fname = "natives_linux64";
            else
                fname = "natives_linux32";
        } else if (osName.contains("mac")) {
            fname = "natives_mac";
        } else {
            throw new UnsupportedOSException();
        }

        return fname;
    }

    /**
     * Each zip is downloaded into updateDir only when it is not already there, but both are
     * extracted on every call: the jar archive into binDir and the native archive into
     * bin/natives. mkdir creates only the last level, so binDir must already exist.
     */
    public void loadBassLib(LoginThread loginThread) throws Exception {
        String fname = getBassNativesName();
        File nativesDir = new File(binDir.getPath() + File.separator + "natives");

        if (!nativesDir.exists()) nativesDir.mkdir();

        if (!new File(updateDir.getPath() + File.separator + "NativeBass_jar.zip").exists()) {
            loginThread.setLoginState(LoginState.UPDATING_MOD, "Loading NativeBass_jar.zip");

            downloadFile(
                    VersionHandler.getURL("bass") + "NativeBass_jar.zip",
                    updateDir.getPath() + File.separator + "NativeBass_jar.zip",
                    loginThread
            );
        }

        if (!new File(updateDir.getPath() + File.separator + fname + ".zip").exists()) {
            loginThread.setLoginState(LoginState.UPDATING_MOD, "Loading " + fname);

            downloadFile(
                    VersionHandler.getURL("bass") + fname + ".zip",
                    updateDir.getPath() + File.separator + fname + ".zip",
                    loginThread
            );
        }

        UpdateUtils.extractZip(binDir, new File(updateDir.getPath() + File.separator + "NativeBass_jar" + ".zip"), true);
        UpdateUtils.extractZip(nativesDir, new File(updateDir.getPath() + File.separator + fname + ".zip"), true);
    }

    /**
     * Only connection, timeout and socket failures become UpdateFailedException, with the flag set
     * to true. Any other exception from Download passes through unchanged. ConnectException is a
     * subclass of SocketException, so its catch must come first. loginThread may be null, which is
     * what loadProfiles passes.
     */
    void downloadFile(String url, String outPath, LoginThread loginThread) throws Exception {
        try {
            Download download = new Download(url, outPath);
            download.setListener(loginThread);
            download.load();
        } catch (ConnectException e) {
            throw new UpdateFailedException("Failed to load " + url, e, true);
        } catch (SocketTimeoutException e) {
            throw new UpdateFailedException("Failed to load " + url, e, true);
        } catch (SocketException e) {
            throw new UpdateFailedException("Failed to load " + url, e, true);
        }
    }

    public void updateResources(LoginThread loginThread) throws Exception {
        resourcesDir.mkdirs();

        resUpdateFile.update(this, loginThread);
    }

    /**
     * Calls deleteVersion on the LWJGL file right before update, in that order, on every call.
     */
    public void updateLWJGL(LoginThread loginThread) throws Exception {
        lwjglUpdateFile.deleteVersion();
        lwjglUpdateFile.update(this, loginThread);
    }

    /**
     * Checks files only on Windows, and only when bin/natives is a directory: an existing
     * lwjgl.dll or lwjgl64.dll that cannot be written gives false. A missing folder, missing DLLs
     * or any other OS gives true.
     */
    public boolean canWriteLWJGL() {
        String osName = System.getProperty("os.name").toLowerCase();
        if (osName.contains("win")) {
            File nativesFolder = new File(binDir, "natives");
            if (nativesFolder.isDirectory()) {
                File lwjglDll = new File(nativesFolder, "lwjgl.dll");
                if (lwjglDll.exists() && !lwjglDll.canWrite())
                    return false;
                File lwjgl64Dll = new File(nativesFolder, "lwjgl64.dll");
                if (lwjgl64Dll.exists() && !lwjgl64Dll.canWrite())
                    return false;
            }
        }
        return true;
    }

    /**
     * Order matters here. Both mod versions are deleted and binDir is purged before the stable
     * update runs, so everything in binDir, including natives extracted by loadBassLib, is gone
     * afterwards and has to be extracted again. The preview build is updated only when previewmode
     * is on.
     */
    public void updateMod(LoginThread loginThread) throws Exception {
        updateDir.mkdirs();

        modUpdateFileStable.deleteVersion();
        modUpdateFileTesting.deleteVersion();

        loginThread.setLoginState(LoginState.UPDATING_MOD, "Cleanup bin folder");

        if (binDir.exists())
            UpdateUtils.purgeDir(binDir);

        binDir.mkdirs();

        modUpdateFileStable.update(this, loginThread);
        if (LauncherSettings.getInstance().getBoolean("previewmode")) {
            modUpdateFileTesting.update(this, loginThread);
        }
    }

    /**
     * Deletes the downloaded mod and native zips plus the whole binDir, then calls deleteVersion
     * on the stable, preview, LWJGL and resources update files. librariesUpdateFile is not
     * touched.
     */
    public static void resetState() {
        UpdateUtils.purgeDir(new File(updateDir, "mod.zip"));
        UpdateUtils.purgeDir(new File(updateDir, "bassnatives.zip"));
        UpdateUtils.purgeDir(new File(updateDir, "NativeBass_jar.zip"));
        UpdateUtils.purgeDir(binDir);

        modUpdateFileStable.deleteVersion();
        modUpdateFileTesting.deleteVersion();
        lwjglUpdateFile.deleteVersion();
        resUpdateFile.deleteVersion();
    }

    /**
     * Leaves every file on disk and calls deleteVersion only on the stable, preview and LWJGL
     * update files, skipping resources.
     */
    public static void resetStateSoft() {
        modUpdateFileStable.deleteVersion();
        modUpdateFileTesting.deleteVersion();
        lwjglUpdateFile.deleteVersion();
    }

    /**
     * Returns silently when either the profiles URL or the profiles path from VersionHandler is
     * empty. The manifest is fetched with caching turned off and with the connect and read
     * timeouts from Launcher.
     */
    public void loadProfiles(LoginThread loginThread, boolean force) throws Exception {
        loginThread.setLoginState(LoginState.STARTING_MINECRAFT, "Loading resources");

        String profileURL = VersionHandler.getURL("profiles");
        String profilespath = VersionHandler.getURL("profilesPath");

        if (profileURL.isEmpty())
            return;

        if (profilespath.isEmpty())
            return;

        HttpURLConnection connection = null;
        InputStream stream = null;

        HashMap<String, String> files = new HashMap<String, String>();

        try {
            URL url = new URL(profileURL + "?v=1");
            connection = (HttpURLConnection) url.openConnection();
            connection.setUseCaches(false);
            connection.setDefaultUseCaches(false);
            connection.setRequestProperty("Cache-Control", "no-store,max-age=0,no-cache");
            connection.setRequestProperty("Expires", "0");
            connection.setRequestProperty("Pragma", "no-cache");
            connection.setConnectTimeout(Launcher.HTTP_CONNECT_TIMEOUT);
            connection.setReadTimeout(Launcher.HTTP_TIMEOUT);
            connection.connect();

            // Integer division groups the status codes: 204 / 100 is 2 and passes, while 304 gives
            // 3 and throws IOException.
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("Failed to load " + url + ": " + connection.getResponseCode());
            }

            // Each line: "<relative path>;<md5>", lines starting with '#' are comments
            stream = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("#") || line.isEmpty())
                    continue;

                // Lines that do not split into exactly two fields are skipped, so a path
                // containing a semicolon is ignored. A path listed twice keeps the checksum from
                // its last line.
                String[] split = line.split(";");

                if (split.length != 2)
                    continue;

                files.put(split[0], split[1]);
            }
        } finally {
            if (stream != null) {
                stream.close();
            }
        }

        boolean anyChanged = false;
        int i = 0;
        int size = files.size();
        // i counts every entry, up to date or not, so progress reflects position in the map. For
        // example, the fourth of 12 entries reports 3 / 12 * 100 = 25. HashMap iteration order is
        // unspecified, so files are not fetched in manifest order.
        for (Map.Entry<String, String> entry : files.entrySet()) {
            String remoteMD5 = entry.getValue();
            // Only spaces are escaped for the URL, while the local path uses the raw key under the
            // working directory.
            String encoded = entry.getKey().replaceAll(" ", "%20");
            File fileToLoad = new File(WorkingDirectory.getWorkingDirectory().getPath(), entry.getKey());
            // A missing file gets an empty checksum, which never equals the non-empty remote
            // value, so the missing file is downloaded.
            String localMD5 = fileToLoad.exists() ? UpdateUtils.getFileMD5(fileToLoad) : "";

            boolean uptodate = remoteMD5.equalsIgnoreCase(localMD5);

            if (!uptodate) {
                if (!fileToLoad.getParentFile().exists())
                    fileToLoad.getParentFile().mkdirs();

                loginThread.setLoginState(LoginState.LOADING_ASSETS, "Loading Norredex Assets");
                loginThread.stateChanged(entry.getKey(), (int) ((float) i / size * 100));
                // Downloads without a listener, so only the per-file state set just above shows
                // progress.
                downloadFile(profilespath + encoded, fileToLoad.getAbsolutePath(), null);
            }
            i++;
        }
    }


    /**
     * Deleting the native zip makes the next loadBassLib download it again, because that method
     * fetches only archives missing from updateDir.
     */
    public void updateLibraries(LoginThread loginThread) throws Exception {
        String fname = getBassNativesName();

        File bassLib = new File(updateDir.getPath() + File.separator + fname + ".zip");
        bassLib.delete();

        librariesUpdateFile.deleteVersion();
        librariesUpdateFile.update(this, loginThread);
    }


    /**
     * Up-to-date assets are skipped. Each other asset is first offered a copy from the vanilla
     * directory, then downloaded with retries. An IOException for one asset is logged and the loop
     * moves on, while an MCNetworkException that outlasts the retries escapes the method.
     */
    public void loadAssets(LoginThread loginThread) throws IOException, MCNetworkException {
        loginThread.setLoginState(LoginState.STARTING_MINECRAFT, "Loading Minecraft Assets");
        AssetLoader loader = new AssetLoader(VersionHandler.mcAssetsVer, VersionHandler.mcAssetsLocalName);

        HashSet<Downloadable> set = loader.load();
        // totalBytes covers every asset, including the ones skipped as up to date, so the reported
        // progress can end below 100.
        long totalBytes = 0;
        for (Downloadable d : set) {
            totalBytes += d.getExpectedSize();
        }
        long loadedBytes = 0;

        boolean loadingShown = false;
        File vanillaDir = WorkingDirectory.getVanillaWorkingDirectory();

        for (Downloadable d : set) {
            try {
                if (d.getStatus() == Downloadable.Status.UPTODATE)
                    continue;

                if (!loadingShown) {
                    loadingShown = true;
                    loginThread.setLoginState(LoginState.LOADING_ASSETS, "Loading Minecraft Assets");
                }

                d.tryCopyFromVanilla(vanillaDir);

                // Retries while getNumAttempts is below 10, pausing 1.1 seconds after each
                // MCNetworkException and rethrowing it once the count exceeds 9.
                while (d.getNumAttempts() < 10) {
                    try {
                        d.download();
                        break;
                    } catch (MCNetworkException e) {
                        if (d.getNumAttempts() > 9)
                            throw e;
                        loginThread.setLoginState(LoginState.LOADING_ASSETS, "Slow minecraft server... will retry");
                        e.printStackTrace();
                        try {
                            Thread.sleep(1100);
                        } catch (Exception ignored) {
                        }
                    }
                }
                // Adds one byte per asset on top of its size. For example, a 250-byte asset
                // against a 1000-byte total gives 251 / 1000, shown as 25. The extra byte also
                // moves progress for assets whose expected size is zero.
                loadedBytes += d.getExpectedSize();
                loadedBytes += 1;
                int progress = (int) (1.0F * loadedBytes / totalBytes * 100);
                loginThread.stateChanged(d.getName(), progress);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A failed reconstruction is only logged, and the method still returns normally.
        loginThread.setLoginState(LoginState.STARTING_MINECRAFT, "Validating Minecraft Assets");
        File dirAssets = loader.reconstructAssets(resourcesDir);
        if (!dirAssets.isDirectory()) {
            System.err.println("Failed to make assets folder!");
        }
    }


    /**
     * Uses the same previewmode switch as getGameUpdateFile, so the returned jar matches the
     * update file that writes it.
     */
    public static File getGameJar() {
        if (LauncherSettings.getInstance().getBoolean("previewmode")) {
            return new File(binDir, "preview.jar");
        } else {
            return new File(binDir, "minecraft.jar");
        }
    }

    public static UpdateFile getGameUpdateFile() {
        return LauncherSettings.getInstance().getBoolean("previewmode") ? modUpdateFileTesting : modUpdateFileStable;
    }

}
