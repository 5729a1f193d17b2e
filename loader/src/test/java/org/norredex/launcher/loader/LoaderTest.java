/*
 * Runs the loader's VersionHandler, Download, SettingsHandler and PlatformUtils against
 * StandInServer. A Window subclass of MainLauncher records every progress value it is shown.
 * VersionHandler.launcherURL and the portable flag are static, so reset puts both back after each
 * test. The default URL is captured once in DEFAULT_URL when the class loads, before any test
 * changes it.
 */
package org.norredex.launcher.loader;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norredex.stubs.StandInServer;

// needs a display (the loader's window): run under Xvfb
class LoaderTest
{
    static final String DEFAULT_URL = VersionHandler.launcherURL;

    @TempDir
    Path tmp;

    /** the loader's window, recording the progress it is shown */
    static class Window extends MainLauncher
    {
        final List<Float> progress = new ArrayList<>();

        @Override
        public void stateChanged(String fileName, float value)
        {
            progress.add(value);
            // Still passes the value on, so the window itself is updated as well.
            super.stateChanged(fileName, value);
        }
    }

    @BeforeAll
    static void standIn()
    {
        // start creates the server only once per JVM, so all test classes share it.
        StandInServer.start();
    }

    @AfterEach
    void reset()
    {
        VersionHandler.launcherURL = DEFAULT_URL;
        PlatformUtils.setPortable(false);
    }

    @Test
    void readsLauncherVersionFromDefaultUrl() throws Exception
    {
        Window window = new Window();
        VersionHandler version = new VersionHandler();
        version.loadVersions(window);
        window.dispose();

        // Loading the versions is expected to leave launcherURL on the HTTPS launcher address and
        // the last reported progress at 100.
        assertEquals("https://launcher.example/mod/2.0/", VersionHandler.launcherURL);
        assertTrue(version.getVersion("newlauncher") > 0);
        // The server lists newlauncher as its base URL plus launcher.jar and serves the built
        // launcher jar there.
        assertTrue(version.getURL("newlauncher").endsWith(".jar"), version.getURL("newlauncher"));
        assertEquals(100.0F, window.progress.get(window.progress.size() - 1));
    }

    @Test
    void downloadsLauncherJarWithProgress() throws Exception
    {
        Window window = new Window();
        VersionHandler version = new VersionHandler();
        version.loadVersions(window);
        // Drops the progress from loading the versions, so the checks below see only the
        // download's values.
        window.progress.clear();
        File jar = tmp.resolve("launcher.jar").toFile();
        new Download(window, version.getURL("newlauncher"), jar.getPath()).load();
        window.dispose();

        byte[] data = Files.readAllBytes(jar.toPath());
        // A zip's local file header begins with the bytes P and K, and a jar is a zip.
        assertEquals('P', data[0]);
        assertEquals('K', data[1]);
        assertEquals(0.0F, window.progress.get(0));
        assertEquals(100.0F, window.progress.get(window.progress.size() - 1));
    }

    @Test
    void versionFileDecidesUpdate() throws Exception
    {
        Window window = new Window();
        VersionHandler version = new VersionHandler();
        version.loadVersions(window);
        window.dispose();
        File versionFile = tmp.resolve("launcherversion.txt").toFile();

        // as recorded after a download: no update
        VersionHandler.writeVersionFile(versionFile, String.valueOf(version.getVersion("newlauncher")));
        // The written text is read back and parsed, so the stored and served versions compare as
        // doubles, e.g. 4.0 against the served 4.0.
        assertEquals(version.getVersion("newlauncher"), Double.parseDouble(VersionHandler.readVersionFile(versionFile)));
        // as reset after a launcher that died before OK_OK: update
        VersionHandler.writeVersionFile(versionFile, String.valueOf(0));
        assertNotEquals(version.getVersion("newlauncher"), Double.parseDouble(VersionHandler.readVersionFile(versionFile)));
        // a version the server does not name
        assertFalse(version.hasVersion("nothing"));
        // An unknown name reads as 0.0, not as an error.
        assertEquals(0.0D, version.getVersion("nothing"));
    }

    @Test
    void errorsOnNon2xxAndNetworkFailure() throws Exception
    {
        Window window = new Window();
        File target = tmp.resolve("launcher.jar").toFile();
        try {
            // missing.jar is not among the served files, so the server answers 404. Download
            // throws before opening the target, so no file is left.
            IOException e = assertThrows(IOException.class, () -> new Download(window, "http://launcher.example/mod/2.0/missing.jar", target.getPath()).load());
            assertTrue(e.getMessage().contains("404"), e.getMessage());
            assertFalse(target.exists());

            // The server answers 404 for any path on this host outside mod/2.0.
            VersionHandler.launcherURL = "http://launcher.example/missing/";
            assertThrows(IOException.class, () -> new VersionHandler().loadVersions(window));

            // nothing listening: the loader offers the IPv4/IPv6 retry for a SocketException
            int closedPort;
            // Binding port 0 takes a free port, and closing the socket leaves nothing listening
            // there, so the connection is refused.
            try (ServerSocket socket = new ServerSocket(0)) {
                closedPort = socket.getLocalPort();
            }
            VersionHandler.launcherURL = "http://127.0.0.1:" + closedPort + "/mod/2.0/";
            assertThrows(SocketException.class, () -> new VersionHandler().loadVersions(window));
        } finally {
            window.dispose();
        }
    }

    @Test
    void settingsReadDefaultsThenFile() throws Exception
    {
        File file = tmp.resolve("launcher.properties").toFile();
        SettingsHandler settings = new SettingsHandler("/defaults/norredex.properties", file);
        settings.load();
        // The defaults resource is expected to hold only debugmode set to false.
        assertEquals(Map.of("debugmode", "false"), settings.map);

        // The # line is skipped, debugmode overrides its default and memory is added.
        Files.writeString(file.toPath(), "# written by LauncherSettings\ndebugmode: true\nmemory: 2048\n");
        settings.load();
        assertEquals(Map.of("debugmode", "true", "memory", "2048"), settings.map);
    }

    @Test
    void workingDirectoryAsTheLauncherFindsIt()
    {
        // Expects the branch for systems other than Windows and macOS, so this passes only on
        // those systems.
        assertEquals(new File(System.getProperty("user.home"), ".norredex"), PlatformUtils.getWorkingDirectory());
        PlatformUtils.setPortable(true);
        assertEquals(new File(PlatformUtils.getLauncherDirectory(), "norredex"), PlatformUtils.getWorkingDirectory());
    }
}
