/*
 * Fetches one URL into a local file over HttpURLConnection with caching turned off, reporting
 * percentage progress to an optional listener. The constructor also derives a display path
 * relative to the working directory. run wraps load and only prints failures, so callers using run
 * cannot see whether the transfer worked. Any existing file at the target path is deleted before
 * the request is made.
 */
package org.norredex.launcher.download;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.norredex.launcher.Launcher;
import org.norredex.launcher.LoginThread;
import org.norredex.launcher.WorkingDirectory;

public class Download implements Runnable {

    /**
     * Each loop read takes at most this many bytes, so a progress update every 64 reads covers at
     * most 256 KiB.
     */
    private static final int BUFFER = 4096;

    private final URL url;
    private final String outPath;
    private String displayPath;
    private LoginThread listener;

    public Download(String url, String outPath) throws MalformedURLException {
        this.url = new URL(url);
        this.outPath = outPath;

        String fullPath = new File(outPath).getAbsolutePath();
        String workingDirPath = WorkingDirectory.getWorkingDirectory().getAbsolutePath();

        // A path longer than the working directory loses that prefix and then one leading
        // separator: with working directory /w and output /w/libs/a.jar, the result is libs/a.jar.
        // Otherwise outPath is kept as given.
        int workingDirLength = workingDirPath.length();
        if (workingDirLength < fullPath.length()) {
            this.displayPath = fullPath.substring(workingDirLength);
            if ((this.displayPath.charAt(0) == File.separatorChar)
                    && (this.displayPath.length() > 1)) {
                this.displayPath = this.displayPath.substring(1);
            }
        } else {
            this.displayPath = outPath;
        }
    }

    @Override
    public void run() {
        try {
            load();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void load() throws Exception {
        InputStream stream = null;

        File outFile = new File(this.outPath);

        // Parent folders are created first because FileOutputStream will not create them.
        File parentDir = outFile.getParentFile();
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }
        if (outFile.exists()) {
            outFile.delete();
        }

        try {
            HttpURLConnection connection = (HttpURLConnection) this.url.openConnection();

            // Disables caching locally and sends no-cache headers, so intermediate caches are
            // asked to return a fresh copy.
            connection.setUseCaches(false);
            connection.setDefaultUseCaches(false);
            connection.setRequestProperty("Cache-Control", "no-store,max-age=0,no-cache");
            connection.setRequestProperty("Expires", "0");
            connection.setRequestProperty("Pragma", "no-cache");

            connection.setConnectTimeout(Launcher.HTTP_CONNECT_TIMEOUT);
            connection.setReadTimeout(Launcher.HTTP_TIMEOUT);

            connection.connect();
            // Integer division by 100 accepts only 2xx codes; a 404 gives 4 and fails.
            if (connection.getResponseCode() / 100 != 2) {
                // Stored in stream so the outer finally closes the error body after the exception
                // is thrown.
                stream = connection.getErrorStream();

                if (stream != null) {
                    BufferedReader read = new BufferedReader(new InputStreamReader(
                            stream));
                    StringBuilder err = new StringBuilder();

                    String s;
                    while ((s = read.readLine()) != null) {
                        err.append(s);
                    }
                    throw new IOException("Failed loading " + this.outPath + ":\n"
                            + err.toString());
                } else {
                    throw new IOException("Failed to load " + this.url
                            + ":\nResponse code " + connection.getResponseCode());
                }

            }

            // This is -1 when the server sends no length, which skips the per-chunk updates and
            // leaves only the 0 and 100 reports.
            int fileSize = connection.getContentLength();

            FileOutputStream fos = null;

            try {
                if (this.listener != null) {
                    this.listener.stateChanged(this.outPath, 0);
                }

                stream = connection.getInputStream();
                fos = new FileOutputStream(this.outPath);
                OutputStream out = new BufferedOutputStream(fos, 32768);

                byte[] buffer = new byte[BUFFER];

                int readBytes = 0;
                int chunkCount = 0;
                int length;
                while ((length = stream.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                    readBytes += length;
                    chunkCount++;
                    if ((fileSize > 0) && (this.listener != null)) {
                        if (chunkCount % 64 == 0) {
                            // Percent is rounded from bytes read over total: 262144 of 1048576
                            // bytes gives 25.
                            this.listener.stateChanged(this.outPath, Math.round((float) readBytes
                                    / fileSize * 100.0f));
                        }
                    }
                }
                stream.close();

                // The buffered wrapper is never closed, only fos, so this flush is what pushes its
                // remaining bytes to disk.
                out.flush();
                if (this.listener != null) {
                    this.listener.stateChanged(this.outPath, 100);
                }
            } finally {
                if (fos != null) {
                    fos.close();
                }
            }

        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }

    public void setListener(LoginThread listener) {
        this.listener = listener;
    }

}
