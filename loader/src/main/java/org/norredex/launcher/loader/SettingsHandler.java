/*
 * Reads key: value lines, first from a classpath resource of defaults and then from the user's
 * file, so a key in the file overrides its default. load clears the map first, so each call
 * reflects the current file. An I/O error is printed, and the map keeps what was read up to then.
 */
package org.norredex.launcher.loader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class SettingsHandler
{
    private final String defaultsResource;
    private final File file;
    HashMap<String, String> map = new HashMap<>();

    public SettingsHandler(String defaultsResource, File file)
    {
        this.defaultsResource = defaultsResource;
        this.file = file;
    }

    public void load()
    {
        map.clear();
        try {
            InputStream defaults = SettingsHandler.class.getResourceAsStream(defaultsResource);
            if (defaults != null) {
                read(defaults);
            }
            if (file.exists()) {
                // read closes this stream when it finishes, because its reader wraps the stream.
                read(new FileInputStream(file));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // the "key: value" lines LauncherSettings writes
    private void read(InputStream in) throws IOException
    {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                // Splits at the first ": " only, so "a: b: c" gives key a and value "b: c"; lines
                // starting with # are skipped.
                if (!line.isEmpty() && !line.startsWith("#") && line.contains(": ")) {
                    String[] args = line.split(": ", 2);
                    if (args.length > 1) {
                        map.put(args[0], args[1]);
                    }
                }
            }
        }
    }
}
