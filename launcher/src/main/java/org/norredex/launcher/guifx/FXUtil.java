/*
 * Starts a JavaFX Task on a new daemon thread, so it never keeps the JVM alive at exit.
 */
package org.norredex.launcher.guifx;

import javafx.concurrent.Task;

public class FXUtil {

    public static <T> void launchTaskAsDaemon(Task<T> task){
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

}
