package org.norredex.launcher;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.norredex.stubs.StandInServer;

/** Test support: the stand-in server, trusted the way Launcher.initSettings trusts, and the JavaFX toolkit. */
public class StandIns {

    /**
     * Safe to call from several test classes in one run.
     */
    public static void startWithFx() {
        StandInServer.start();
        Launcher.getInstance().initSettings();
        // Set before startup so closing a test's last window does not end the toolkit for later
        // tests.
        Platform.setImplicitExit(false);
        try {
            // JavaFX throws IllegalStateException if it was started already; that case is ignored.
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyRunning) {
        }
    }

    /** Runs c on the JavaFX thread and returns its result. */
    public static <T> T fx(Callable<T> c) throws Exception {
        FutureTask<T> task = new FutureTask<>(c);
        Platform.runLater(task);
        // Waits up to 60 seconds; an exception thrown by c comes back wrapped in an
        // ExecutionException.
        return task.get(60, TimeUnit.SECONDS);
    }
}
