/*
 * Checks three things the launcher does with the server StandInServer runs locally.
 * MinecraftOptionsHelper rewrites the resourcePacks line of options.txt; an ExtraDownload
 * installs, is offered an update and is removed; NewsController turns news.php into Accordion
 * panes. The update case raises the version that extraDownloads.php lists for PACK through
 * StandInServer.setVersion. It restores that version in a finally block, since the setting is
 * static and shared with every other test in the JVM.
 */
package org.norredex.launcher.guifx;

import static org.norredex.launcher.StandIns.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javafx.scene.control.Accordion;
import javafx.scene.control.Label;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.norredex.launcher.MinecraftOptionsHelper;
import org.norredex.launcher.StandIns;
import org.norredex.launcher.VersionHandler;
import org.norredex.launcher.WorkingDirectory;
import org.norredex.launcher.download.ExtraDownload;
import org.norredex.stubs.StandInServer;

/** The Download tab's extra downloads (resource pack made active in options.txt) and the News tab. */
class DownloadsAndNewsTest {

    /**
     * Must equal the id extraDownloads.php lists for the resource pack, since setVersion keys the
     * served version by that id.
     */
    static final String PACK = "resourcepack_standin";
    static final File OPTIONS = new File(WorkingDirectory.getWorkingDirectory(), "options.txt");

    @BeforeAll
    static void setUp() {
        StandIns.startWithFx();
    }

    @Test
    void activePackReplacesOnlyItsLine() throws Exception {
        Files.write(OPTIONS.toPath(), Arrays.asList("music:0.5", "resourcePacks:[]", "lang:en_US"));
        MinecraftOptionsHelper.setActiveTexturePack("pack.zip");
        assertEquals(Arrays.asList("music:0.5", "resourcePacks:[\"pack.zip\"]", "lang:en_US"), Files.readAllLines(OPTIONS.toPath()));
    }

    @Test
    void packInstallsActiveIsUpdatedWhenOutdatedAndRemoves() throws Exception {
        // With no options file, the install is expected to create one holding only the
        // resourcePacks line.
        OPTIONS.delete();
        // Local version "1" matches what the server lists when no version is set, so right after
        // the install there is no update.
        ExtraDownload pack = new ExtraDownload(PACK, "Stand-in Resource Pack", "desc",
                VersionHandler.launcherURL + "extra/resourcepack_standin.zip", "resourcepack_standin.zip", "1");
        pack.install(false, null);
        File file = new File(WorkingDirectory.getWorkingDirectory(), "resourcepacks/resourcepack_standin.zip");
        assertTrue(file.length() > 0);
        assertTrue(pack.isInstalled() && !pack.hasUpdate());
        assertEquals(List.of("resourcePacks:[\"resourcepack_standin.zip\"]"), Files.readAllLines(OPTIONS.toPath(), StandardCharsets.UTF_8));

        // The server now lists version 2 for this id, so the pack is the one outdated entry and
        // its button reads Update. Passing null in finally removes the setting, and the listing
        // falls back to "1".
        StandInServer.setVersion(PACK, "2");
        try {
            List<DownloadEntry> outdated = fx(() -> DownloadController.load(new LoginController(), new Accordion()));
            assertEquals(1, outdated.size());
            assertEquals("Update", outdated.get(0).buttonDownload.getText());
            outdated.get(0).runInstallation(true, null); // as LoginThread does at the next Play
            assertEquals(2, outdated.get(0).getDownload().getLocalVersion());
        } finally {
            StandInServer.setVersion(PACK, null);
        }
        pack.remove();
        assertFalse(file.exists() || pack.isInstalled());
    }

    @Test
    void newsShowsTheServersItemsOrSaysItCannot() throws Exception {
        Accordion news = fx(() -> { Accordion a = new Accordion(); NewsController.load(a); return a; });
        assertEquals(2, news.getPanes().size());
        assertEquals("Welcome to the stand-in server", news.getPanes().get(0).getText());
        assertEquals("This news comes from the Norredex stand-in server.\nIt runs on this machine.",
                ((Label) news.getPanes().get(0).getContent()).getText());

        String url = VersionHandler.launcherURL;
        // Nothing is expected to listen on port 1, so loading fails and a single pane with the
        // error text is expected. The URL is static, so finally puts it back.
        VersionHandler.launcherURL = "http://127.0.0.1:1/";
        try {
            Accordion down = fx(() -> { Accordion a = new Accordion(); NewsController.load(a); return a; });
            assertEquals(1, down.getPanes().size());
            assertTrue(((Label) down.getPanes().get(0).getContent()).getText().startsWith("Error getting the news"));
        } finally {
            VersionHandler.launcherURL = url;
        }
    }
}
