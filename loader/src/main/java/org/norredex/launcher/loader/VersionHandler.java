/*
 * Fetches a key=value version list over HTTP into two maps, versions as doubles and URLs as
 * strings, keyed by the text after a version or url prefix. It also reads and writes the local
 * version record as a single modified-UTF-8 string. MainLauncher calls loadVersions once, then
 * queries the maps by key.
 */
package org.norredex.launcher.loader;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.HashMap;

public class VersionHandler
{
    /**
     * Base address, which main can replace with --url; the list file name is appended directly, so
     * the base needs a trailing slash.
     */
    public static String launcherURL = "https://launcher.example/mod/2.0/";
    public HashMap<String, Double> versions = new HashMap<>();
    public HashMap<String, String> urls = new HashMap<>();

    /**
     * Skips lines that start with # after trimming and lines without =; splitting at the first =
     * keeps any later = in the value. "versionnewlauncher = 2.3" stores 2.3 under newlauncher. Any
     * non-2xx status throws.
     */
    public void loadVersions(MainLauncher listener) throws SocketException, IOException, URISyntaxException
    {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(launcherURL + "launcherversion.php");
            connection = (HttpURLConnection)url.openConnection();
            // Adds to the existing timeouts; starting from 0 (no timeout) this gives 8000 ms to
            // connect and 16000 ms to read.
            connection.setConnectTimeout(connection.getConnectTimeout() + 8000);
            connection.setReadTimeout(connection.getReadTimeout() + 16000);
            connection.connect();
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("Failed to load " + url + ": " + connection.getResponseCode());
            }

            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            int i = 0;
            String str;
            while ((str = in.readLine()) != null) {
                if (str.trim().startsWith("#")) {
                    continue;
                }
                String[] setting = str.split("=", 2);
                if (setting.length < 2) {
                    continue;
                }
                setting[0] = setting[0].trim();
                setting[1] = setting[1].trim();

                if (setting[0].startsWith("version"))
                    try {
                        // A non-numeric version value is logged, and that key is skipped.
                        this.versions.put(setting[0].replaceFirst("version", ""), Double.valueOf(setting[1]));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                else if (setting[0].startsWith("url")) {
                    try {
                        this.urls.put(setting[0].replaceFirst("url", ""), setting[1].replaceAll("\"", ""));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Each key=value line, recognised or not, adds 5 percent, capped at 100; three
                // lines report 5, 10 and 15 before the final 100.
                i += 5;
                listener.stateChanged("Checking versions", Math.min(i, 100));
            }
            in.close();
            listener.stateChanged("Checking versions", 100.0F);
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // A response with no version or url keys throws, even after a 2xx status.
        if (this.versions.isEmpty() && this.urls.isEmpty())
            throw new IOException("Failed loading version.txt contents from " + launcherURL + "launcherversion.php\nPlease make sure that your internet works.");
    }

    /**
     * Missing keys read as 0.0 rather than null, which MainLauncher's comparison treats as a
     * differing version.
     */
    public double getVersion(String type)
    {
        return this.versions.get(type) == null ? 0.0D : this.versions.get(type);
    }

    public boolean hasVersion(String type) {
        return this.versions.get(type) != null;
    }

    public String getURL(String type) {
        return this.urls.get(type) == null ? "" : this.urls.get(type);
    }

    /**
     * Expects the two-byte length prefix written by writeVersionFile, not plain text.
     */
    public static String readVersionFile(File file) throws Exception {
        try (DataInputStream dis = new DataInputStream(new FileInputStream(file))) {
            return dis.readUTF();
        }
    }

    public static void writeVersionFile(File file, String version) throws Exception {
        try (DataOutputStream dos = new DataOutputStream(new FileOutputStream(file))) {
            dos.writeUTF(version);
        }
    }

    /**
     * Creates the destination's parent folders only when the destination does not yet exist, then
     * copies with a single channel transfer.
     */
    public static void copyFile(File in, File out) throws IOException {
        FileChannel inChannel = new FileInputStream(in).getChannel();
        if (!out.exists() && out.getParentFile() != null) out.getParentFile().mkdirs();
        FileChannel outChannel = null;
        try {
            outChannel = new FileOutputStream(out).getChannel();
            inChannel.transferTo(0L, inChannel.size(), outChannel);
        } finally {
            if (inChannel != null) {
                inChannel.close();
            }if (outChannel != null)
                outChannel.close();
        }
    }
}
