/*
 * Fetches a plain-text list of optional extras from the launcher server and turns each record into
 * an ExtraDownload. For each one it adds a titled pane, built from download.fxml, to the given
 * accordion. Each pane's DownloadEntry controller is loaded with the login controller and its
 * download. The method returns the controllers whose download is installed and has an update.
 * Network and format errors go to the login controller's status line instead of being thrown.
 */
package org.norredex.launcher.guifx;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Accordion;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.norredex.launcher.Launcher;
import org.norredex.launcher.VersionHandler;
import org.norredex.launcher.download.ExtraDownload;

public class DownloadController {

    public static ArrayList<DownloadEntry> load(LoginController loginController, Accordion accordionDownload) {
        ArrayList<DownloadEntry> outdatedInstallations = new ArrayList<>();

        HttpURLConnection connection = null;
        InputStream inputStream = null;
        try {
            URL url = new URL(VersionHandler.launcherURL + "extraDownloads.php");
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(Launcher.HTTP_TIMEOUT);
            connection.setReadTimeout(Launcher.HTTP_TIMEOUT);
            connection.connect();

            // Integer division keeps only the status class: 200 or 204 give 2 and pass, while 404
            // gives 4 and throws.
            if (connection.getResponseCode() / 100 != 2)
                throw new IOException("Failed to load " + url + ": " + connection.getResponseCode());

            inputStream = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

            // Read the file contents:
            for (ArrayList<String> data = new ArrayList<>(); ; ) {
                data.clear();
                for (int i = 0; i < 7; i++) {
                    String s = reader.readLine();
                    // End of input ends the list normally, even in the middle of a record, whose
                    // lines are then dropped.
                    if (s == null) return outdatedInstallations;
                    if ("-".equals(s)) break;
                    data.add(s);
                }
                // Six lines followed by "-" give size 6. A seventh non-separator line gives 7, and
                // fewer lines before "-" give under 6. Both stop the whole load, and panes already
                // added are kept.
                if (data.size() != 6)
                    throw new IOException("invalid extradownloads descriptor file");

                // The six lines are passed to ExtraDownload in file order.
                ExtraDownload download = new ExtraDownload(
                        data.get(0),
                        data.get(1),
                        data.get(2),
                        data.get(3),
                        data.get(4),
                        data.get(5));
                boolean needsUpdate = download.isInstalled() && download.hasUpdate();
                try {
                    FXMLLoader loader = new FXMLLoader(DownloadController.class.getResource("download.fxml"));
                    Node pane = loader.load();
                    DownloadEntry controller = loader.getController();
                    controller.load(loginController, download);
                    TitledPane titledPane = new TitledPane(download.getName(), pane);
                    titledPane.setGraphic(new ImageView(new Image(DownloadController.class.getResource("/img/download.png").toExternalForm())));
                    accordionDownload.getPanes().add(titledPane);
                    if (needsUpdate) {
                        outdatedInstallations.add(controller);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            // Entries added before the failure stay in the accordion and are still returned below.
            loginController.setStatus("Error getting the downloadable content: " + e.getMessage());
        } finally {
            // Also runs on the early return at end of input, so the stream is closed on every path
            // that opened it.
            try {
                if (inputStream != null) inputStream.close();
            } catch (IOException e) {
            }
        }
        return outdatedInstallations;
    }

}
