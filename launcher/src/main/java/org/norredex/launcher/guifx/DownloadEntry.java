/*
 * Controller for one download pane. load binds it to an ExtraDownload and labels its button
 * Install, Update or Remove. A click passes the entry to the login controller's update method and
 * then calls updateSettings. runInstallation and runUninstall do the install and removal work.
 * Both of them, like onLoginThreadEnded, finish with afterInstall, which relabels and re-enables
 * the button on the JavaFX thread.
 */
package org.norredex.launcher.guifx;

import java.net.MalformedURLException;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

import org.norredex.launcher.LoginThread;
import org.norredex.launcher.download.ExtraDownload;

public class DownloadEntry {
    public Label labelDescription;
    public Button buttonDownload;
    private LoginController loginController;
    private ExtraDownload download;

    public void load(LoginController loginController, ExtraDownload download) {
        this.loginController = loginController;
        this.download = download;
        // A local version above zero counts as installed: 0 gives Install, while 1.2 gives Update
        // or Remove depending on hasUpdate.
        double localVersion = download.getLocalVersion();
        boolean installed = localVersion > 0;
        if (installed && download.hasUpdate())
            buttonDownload.setText("Update");
        else if (installed)
            buttonDownload.setText("Remove");
        else
            buttonDownload.setText("Install");
        labelDescription.setText(download.getDescription());
    }

    public void download(ActionEvent actionEvent) {
        // Clicks do nothing while another download or a login thread is active in the login
        // controller.
        if (loginController.getCurrentDownload() == null &&
                loginController.getLoginThread() == null) {
            try {
                // Stays disabled until afterInstall re-enables it, so a second click cannot start
                // the same job.
                buttonDownload.setDisable(true);
                loginController.update(this);
                loginController.updateSettings();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes an outdated version first, then installs the download if it is missing;
     * isUpdate is passed on to ExtraDownload.install().
     */
    public void runInstallation(boolean isUpdate, LoginThread loginThread) throws InterruptedException, MalformedURLException {
        if (download.hasUpdate())
            download.remove();
        if (!download.isInstalled())
            download.install(isUpdate, loginThread);
        // Reached only when neither step throws, and the label is set from the installed state at
        // that time.
        afterInstall();
    }

    private void afterInstall() {
        // Queued with runLater so the button is touched only on the JavaFX thread, whichever
        // thread calls this.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                if (download.isInstalled())
                    buttonDownload.setText("Remove");
                else
                    buttonDownload.setText("Install");
                buttonDownload.setDisable(false);
            }
        });
    }

    public ExtraDownload getDownload() {
        return download;
    }

    public void runUninstall() {
        // Removes only when installed, but the button is refreshed either way.
        if (download.isInstalled())
            download.remove();
        afterInstall();
    }

    /**
     * Reuses afterInstall to relabel and re-enable the button once a login thread ends.
     */
    public void onLoginThreadEnded() {
        afterInstall();
    }
}
