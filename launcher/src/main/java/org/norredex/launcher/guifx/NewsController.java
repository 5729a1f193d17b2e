/*
 * Fills a JavaFX accordion with news read over HTTP from launcherURL, one titled pane per item,
 * each holding a wrapping label. It then opens the first pane, whether that pane came from the
 * news or from an error.
 */
package org.norredex.launcher.guifx;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javafx.scene.control.Accordion;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;

import org.norredex.launcher.Launcher;
import org.norredex.launcher.VersionHandler;

public class NewsController {

    /**
     * Adds a pane per news item of news.php (a title line, text lines, then a line "-");
     * when the news cannot be loaded, a pane says so.
     */
    public static void load(Accordion accordionNews) {
        InputStream inputStream = null;
        try {
            URL url = new URL(VersionHandler.launcherURL + "news.php");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // The same timeout is used both for connecting and for reading.
            connection.setConnectTimeout(Launcher.HTTP_TIMEOUT);
            connection.setReadTimeout(Launcher.HTTP_TIMEOUT);
            connection.connect();

            if (connection.getResponseCode() / 100 != 2)
                throw new IOException("Failed to load " + url + ": " + connection.getResponseCode());

            inputStream = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            String title = null;
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Only an exact "-" closes an item. " -" or "--" counts as ordinary text.
                if ("-".equals(line)) {
                    // A "-" with no title before it, such as the second of two in a row, adds
                    // nothing.
                    if (title != null) addItem(accordionNews, title, text.toString());
                    title = null;
                    text.setLength(0);
                } else if (title == null) {
                    // The first line after a separator becomes the title, even when it is empty.
                    title = line;
                } else {
                    if (text.length() > 0) text.append("\n");
                    text.append(line);
                }
            }
            // The last item needs no closing "-". The lines A, x, y, -, B give pane A with x and y
            // on two lines, and pane B with empty text.
            if (title != null) addItem(accordionNews, title, text.toString());
        } catch (IOException e) {
            // Items added before the error stay, so the error pane can follow partial news.
            addItem(accordionNews, "News", "Error getting the news: " + e.getMessage());
        } finally {
            try {
                if (inputStream != null) inputStream.close();
            } catch (IOException e) {
            }
        }
        // Panes that were in the accordion before this call count too, so the first pane overall
        // is the one expanded.
        if (!accordionNews.getPanes().isEmpty()) {
            accordionNews.setExpandedPane(accordionNews.getPanes().get(0));
        }
    }

    private static void addItem(Accordion accordionNews, String title, String text) {
        Label label = new Label(text);
        label.setWrapText(true);
        accordionNews.getPanes().add(new TitledPane(title, label));
    }
}
