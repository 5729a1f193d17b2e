/*
 * Covers the launcher's start: Main's argument handling and loader update, the main window loaded
 * from login.fxml with its settings tab, the other FXML views, and the error dialogs of a failed
 * start or play. setUp repeats the load steps of Launcher.start, so a window can be built without
 * running start. Tests that point VersionHandler.launcherURL at an unreachable port restore it in
 * finally. pressOk() closes the error dialog such a failure opens and returns the dialog's text.
 */
package org.norredex.launcher;

import static org.norredex.launcher.StandIns.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.norredex.launcher.guifx.LoginController;
import org.norredex.launcher.guifx.TextDialog;
import org.norredex.launcher.updater.GameUpdater;
import org.norredex.util.UpdateUtils;

/** The launcher's start: Main's arguments, the loader update, the main window with its views and settings. */
class StartTest {

    @BeforeAll
    static void setUp() throws Exception {
        StandIns.startWithFx();
        // the load steps of Launcher.start
        GameUpdater.init();
        VersionHandler.loadVersions(Launcher.getHTTPTimeout());
        Launcher.getInstance().loadAccounts();
    }

    @Test
    void loaderArgumentsReachTheirFields() {
        // handleArgs replaces static state, so the original URL is saved. The finally block puts
        // it, preferIPV4, the portable property and the working directory back, so later tests are
        // unaffected.
        String url = VersionHandler.launcherURL;
        try {
            // The --url value is wrapped in double quotes and has single quotes around the
            // version; both kinds are stripped, so the field gets the bare URL. --portable sets
            // norredexPortable and moves the working directory to "norredex" beside the jar.
            Main.handleArgs(new String[] {"--url", "\"https://other.example/mod/'2.0'/\"", "--preferipv4", "--portable"});
            assertEquals("https://other.example/mod/2.0/", VersionHandler.launcherURL);
            assertTrue(GameProcess.preferIPV4);
            assertEquals("true", System.getProperty("norredexPortable"));
            assertEquals(new File(WorkingDirectory.getJarDirectory(), "norredex"), WorkingDirectory.getWorkingDirectory());
        } finally {
            VersionHandler.launcherURL = url;
            GameProcess.preferIPV4 = false;
            System.clearProperty("norredexPortable");
            WorkingDirectory.setPortable(false);
        }
        // After setPortable(false), the working directory is ".norredex" in the user's home again.
        assertEquals(new File(System.getProperty("user.home"), ".norredex"), WorkingDirectory.getWorkingDirectory());
    }

    @Test
    void outdatedLoaderIsReplacedByTheServersOne() throws Exception {
        String hash = VersionHandler.getHash("loader");
        assumeFalse(hash.isEmpty(), "the stand-in serves the loader once loader/target/craftlandloader.jar is built");
        File loader = new File(WorkingDirectory.getJarDirectory(), "craftlandloader.jar");
        try {
            // The loader is first replaced with text whose MD5 cannot match the listed hash, so
            // checkLoaderVersion must fetch the server's loader.
            Files.write(loader.toPath(), "old loader".getBytes(StandardCharsets.UTF_8));
            Main.checkLoaderVersion();
            assertEquals(hash, UpdateUtils.getFileMD5(loader));
            // A fixed timestamp on the updated loader: a second check that rewrote the file would
            // change lastModified.
            long stamp = 1000000000000L;
            loader.setLastModified(stamp);
            Main.checkLoaderVersion(); // up to date: left alone
            assertEquals(stamp, loader.lastModified());
        } finally {
            // Deleted in finally, so no loader remains in the jar directory.
            loader.delete();
        }
    }

    @Test
    void mainWindowShowsItsTabsAndKeepsSettings() throws Exception {
        LoginController login = loginWindow();
        // JavaFX runs runLater tasks in order, so once an empty task has finished, every task
        // queued before it has run.
        fx(() -> null); // after initialize's own runLater (dark mode, news)
        assertEquals(2, login.accordionNews.getPanes().size());
        assertEquals(2, login.accordionDownload.getPanes().size());
        assertNotNull(login.tabSettings.getContent());

        File properties = new File(WorkingDirectory.getWorkingDirectory(), "config/launcher.properties");
        // The setting is read before and after switchDarkMode. The switch must flip it, save it to
        // launcher.properties, put the matching stylesheet first on the pane and keep both news
        // panes.
        boolean dark = DarkMode_isDark();
        fx(() -> { login.switchDarkMode(null); return null; });
        assertEquals(!dark, DarkMode_isDark());
        assertTrue(Files.readString(properties.toPath()).contains("darkMode: " + !dark));
        assertTrue(login.loginPane.getStylesheets().get(0).endsWith(!dark ? "style_dark.css" : "style.css"));
        assertEquals(2, login.accordionNews.getPanes().size());
        // A second switch puts the mode back as it was.
        fx(() -> { login.switchDarkMode(null); return null; });

        // The settings tab holds a ScrollPane around a VBox, whose first child is the VBox of
        // option check boxes; box() finds one of them by its label.
        VBox options = (VBox) ((VBox) ((ScrollPane) login.tabSettings.getContent()).getContent()).getChildren().get(0);
        CheckBox keepOpen = box(options, "Keep launcher open"), ipv4 = box(options, "Prefer IPv4 (IPv6 fix)");
        boolean wasOpen = keepOpen.isSelected();
        // fire() toggles each box as a click would, and it is done on the JavaFX thread.
        fx(() -> { keepOpen.fire(); ipv4.fire(); return null; });
        try {
            String saved = Files.readString(properties.toPath());
            assertTrue(saved.contains("keepOpen: " + !wasOpen));
            assertTrue(GameProcess.preferIPV4);
            // Prefer IPv4 sets GameProcess.preferIPV4, but the saved file must not mention ipv4 in
            // any letter case.
            assertFalse(saved.toLowerCase().contains("ipv4")); // for this run only
        } finally {
            // Firing again toggles both boxes back.
            fx(() -> { keepOpen.fire(); ipv4.fire(); return null; });
        }
    }

    @Test
    void startedGameKeepsItsThreadSoPlayCannotStartASecond() throws Exception {
        LoginController login = loginWindow();
        fx(() -> {
            // A LOGINDONE end keeps the controller's thread, while BADLOGIN clears it; the kept
            // thread is what stops Play from starting a second game.
            login.setLoginThread(new LoginThread(login));
            login.onLoginThreadEnded(LoginState.LOGINDONE, "Game started", null, false);
            assertNotNull(login.getLoginThread());
            login.onLoginThreadEnded(LoginState.BADLOGIN, "Please select an account", null, false);
            assertEquals(null, login.getLoginThread());
            return null;
        });
    }

    @Test
    void debugShowsWhatAFailedPlayFailedWith() throws Exception {
        LoginController login = loginWindow();
        fx(() -> { ((Stage) login.loginPane.getScene().getWindow()).show(); return null; }); // open as in the launcher, and kept open so JavaFX does not exit once a game start turns implicit exit on
        String url = VersionHandler.launcherURL;
        // Requests to port 1 on localhost are refused, so the thread's first request ends in a
        // ConnectException.
        VersionHandler.launcherURL = "http://localhost:1/mod/2.0/"; // the server cannot be reached
        try {
            LoginThread thread = new LoginThread(login);
            login.setLoginThread(thread);
            // run() is called on the test thread; pressOk then closes the dialog it opened on the
            // JavaFX thread.
            thread.run();
        } finally {
            VersionHandler.launcherURL = url;
        }
        assertTrue(pressOk().startsWith("Exception occured"));
        // After the failure the Debug button is shown and the thread is cleared, so Play can be
        // pressed again.
        assertTrue(fx(() -> login.btnDebug.isVisible()));
        assertEquals(null, login.getLoginThread());
        // Posted with runLater, not through fx(), so the test thread does not wait on it and can
        // press the OK of the dialog it opens.
        Platform.runLater(() -> login.debugException(null));
        String debug = pressOk();
        assertTrue(debug.startsWith("Debug") && debug.contains("java.net.ConnectException"), debug);
    }

    /**
     * Loads login.fxml on the JavaFX thread, puts it into the scene of a new Stage that is not
     * shown, and returns its controller.
     */
    static LoginController loginWindow() throws Exception {
        FXMLLoader loader = new FXMLLoader(Launcher.class.getResource("guifx/login.fxml"));
        return fx(() -> {
            Parent root = loader.load();
            new Stage().setScene(new Scene(root));
            return loader.getController();
        });
    }

    /** Waits for an error dialog, presses its OK and returns its text with the stack trace it shows. */
    static String pressOk() throws Exception {
        // Polls up to 300 times with 100 ms pauses, about 30 seconds, because the dialog appears
        // on the JavaFX thread some time after the failure.
        for (int i = 0; i < 300; i++) {
            String text = fx(() -> {
                for (Window w : Window.getWindows()) {
                    // The first window whose root is a DialogPane counts as the dialog; its OK is
                    // fired and its text is read in the same task.
                    if (w.getScene().getRoot() instanceof DialogPane) {
                        DialogPane pane = (DialogPane) w.getScene().getRoot();
                        ((Button) pane.lookupButton(ButtonType.OK)).fire();
                        // The trace TextArea is taken as the second child of the expandable
                        // GridPane; the result is the content text, a newline, then the trace.
                        TextArea trace = (TextArea) ((GridPane) pane.getExpandableContent()).getChildren().get(1);
                        return pane.getContentText() + "\n" + trace.getText();
                    }
                }
                return null;
            });
            if (text != null)
                return text;
            Thread.sleep(100);
        }
        // No dialog appeared within the polling time.
        throw new AssertionError("no dialog");
    }

    @Test
    void otherViewsLoadWithTheirControllers() throws Exception {
        fx(() -> {
            // Each listed view must load and come with a controller.
            for (String view : new String[] {"splash", "download", "microsoft", "addaccount", "textdialog", "settings"}) {
                FXMLLoader loader = new FXMLLoader(Launcher.class.getResource("guifx/" + view + ".fxml"));
                Node root = loader.load();
                assertNotNull(loader.getController(), view);
                new Scene((Parent) root);
            }
            // The TextDialog's window is found by its title, which is the file name it was given;
            // its top label must show that name and its text area the text.
            TextDialog log = new TextDialog(new LoginController(), "norredex.log", "Log");
            log.setVisible(true);
            Window shown = Window.getWindows().stream().filter(w -> "norredex.log".equals(((Stage) w).getTitle())).findFirst().get();
            BorderPane root = (BorderPane) shown.getScene().getRoot();
            assertEquals("norredex.log", ((Label) root.getTop()).getText());
            assertEquals("Log", ((TextArea) root.getCenter()).getText());
            log.setVisible(false);
            return null;
        });
    }

    @Test
    void startWithTheServerUnreachableSaysWhyAndEndsWithTheSplash() throws Exception {
        String url = VersionHandler.launcherURL;
        VersionHandler.launcherURL = "http://localhost:1/mod/2.0/"; // the server cannot be reached
        try {
            // start runs on a new Stage while the server cannot be reached, and the dialog must
            // begin with the start failure followed by the ConnectException.
            fx(() -> { Launcher.getInstance().start(new Stage()); return null; });
            String error = pressOk();
            assertTrue(error.startsWith("Failed starting the launcher\njava.net.ConnectException"), error);
        } finally {
            VersionHandler.launcherURL = url;
        }
        // Once the dialog is closed, no window with the loading title may remain, so the splash
        // was closed too.
        assertFalse(fx(() -> Window.getWindows().stream().anyMatch(w -> "Norredex Launcher - Loading".equals(((Stage) w).getTitle()))));
    }

    static boolean DarkMode_isDark() {
        return LauncherSettings.getInstance().getBoolean("darkMode");
    }

    /**
     * Finds the option box whose label matches exactly; every child is cast to CheckBox.
     */
    static CheckBox box(VBox options, String text) {
        return (CheckBox) options.getChildren().stream().filter(n -> text.equals(((CheckBox) n).getText())).findFirst().get();
    }
}
